/*
 * Implements FMP by handing out V1 builders, each bound to the same FMPContext given at
 * construction. Every public getter delegates to a private factory method, and that method creates
 * a new builder on each call. All builders get the same context reference, so later changes to its
 * fields reach builders that read them afterwards.
 */
package ru.zallanix.fmp.model

import ru.zallanix.fmp.contract.fmp.FMP
import ru.zallanix.fmp.contract.fmp.FMPData
import ru.zallanix.fmp.contract.fmp.FMPDatabase
import ru.zallanix.fmp.contract.fmp.FMPFile
import ru.zallanix.fmp.contract.fmp.FMPPush
import ru.zallanix.fmp.contract.fmp.FMPQuery
import ru.zallanix.fmp.contract.fmp.FMPRequest
import ru.zallanix.fmp.contract.fmp.FMPResource
import ru.zallanix.fmp.contract.fmp.FMPTable
import ru.zallanix.fmp.contract.fmp.FMPTransaction
import ru.zallanix.fmp.contract.fmp.FMPUser
import ru.zallanix.fmp.contract.fmp.FMPUtil
import ru.zallanix.fmp.`object`.v1.FMPDataV1
import ru.zallanix.fmp.`object`.v1.FMPDatabaseV1
import ru.zallanix.fmp.`object`.v1.FMPFileV1
import ru.zallanix.fmp.`object`.v1.FMPPushV1
import ru.zallanix.fmp.`object`.v1.FMPQueryV1
import ru.zallanix.fmp.`object`.v1.FMPRequestV1
import ru.zallanix.fmp.`object`.v1.FMPResourceV1
import ru.zallanix.fmp.`object`.v1.FMPTableV1
import ru.zallanix.fmp.`object`.v1.FMPTransactionV1
import ru.zallanix.fmp.`object`.v1.FMPUserV1
import ru.zallanix.fmp.`object`.v1.FMPUtilV1

/**
 * The context is kept privately and never replaced, so the only way to change settings is to
 * change the context object itself.
 */
class FMPFactory constructor(private val context: FMPContext) : FMP {

  // factory methods
  private fun data(): FMPData.Builder {
    // Only the private factory methods name the V1 implementations. To switch implementation
    // versions, change these bodies; the get methods can stay as they are.
    return FMPDataV1.Builder(context)
  }

  private fun database(): FMPDatabase.Builder {
    return FMPDatabaseV1.Builder(context)
  }

  private fun file(): FMPFile.Builder {
    return FMPFileV1.Builder(context)
  }

  private fun push(): FMPPush.Builder {
    return FMPPushV1.Builder(context)
  }

  private fun query(): FMPQuery.Builder {
    return FMPQueryV1.Builder(context)
  }

  private fun request(): FMPRequest.Builder {
    return FMPRequestV1.Builder(context)
  }

  private fun resource(): FMPResource.Builder {
    return FMPResourceV1.Builder(context)
  }

  private fun table(): FMPTable.Builder {
    return FMPTableV1.Builder(context)
  }

  private fun transaction(): FMPTransaction.Builder {
    return FMPTransactionV1.Builder(context)
  }

  private fun user(): FMPUser.Builder {
    return FMPUserV1.Builder(context)
  }

  private fun util(): FMPUtil.Builder {
    return FMPUtilV1.Builder(context)
  }

  // public methods
  override fun getData(): FMPData.Builder {
    // Each call returns a new builder, so two callers never share builder state.
    return data()
  }

  override fun getDatabase(): FMPDatabase.Builder {
    return database()
  }

  override fun getFile(): FMPFile.Builder {
    return file()
  }

  override fun getPush(): FMPPush.Builder {
    return push()
  }

  override fun getQuery(): FMPQuery.Builder {
    return query()
  }

  override fun getRequest(): FMPRequest.Builder {
    return request()
  }

  override fun getResource(): FMPResource.Builder {
    return resource()
  }

  override fun getTable(): FMPTable.Builder {
    return table()
  }

  override fun getTransaction(): FMPTransaction.Builder {
    return transaction()
  }

  override fun getUser(): FMPUser.Builder {
    return user()
  }

  override fun getUtil(): FMPUtil.Builder {
    // Adding another object kind needs both a private factory method and an override here that
    // matches the FMP contract.
    return util()
  }

}
