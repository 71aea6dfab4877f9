/*
 * Represents a transaction on a resource, identified by a uuid, and lets callers delete it or
 * retry its request through kernels looked up lazily from FMPInject. Both operations catch every
 * exception and return it as a failed FMPResult holding the exception text, so callers read
 * success from the result rather than from a throw. The Builder requires a resource and makes a
 * random uuid when none is given. Copy seeds a new Builder with the same resource and uuid.
 */
package ru.zallanix.fmp.`object`.v1

import java.util.UUID
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPResource
import ru.zallanix.fmp.contract.fmp.FMPTransaction
import ru.zallanix.fmp.contract.kernel.RequestKernel
import ru.zallanix.fmp.contract.kernel.TransactionKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult
import ru.zallanix.fmp.model.json.Response

class FMPTransactionV1 private constructor(builder: Builder) : FMPCommonObject(), FMPTransaction {

    override val uuid: String = builder.uuid!!
    /**
     * This is a hard cast, so a resource that is not an FMPResourceV1 throws ClassCastException
     * during construction.
     */
    override val resource: FMPResourceV1 = builder.resource as FMPResourceV1
    override var status: Int = 0
    private val context: FMPContext = builder.context

    /**
     * Resolved on first use from the first module whose type is TransactionKernel. If no such
     * module is registered, that first access throws IllegalStateException, which delete then
     * catches.
     */
    private val kernel: TransactionKernel by lazy {
        Util.log(FMPInject, "get(type = ${TransactionKernel::class})")
        FMPInject.modules.firstOrNull { it.type == TransactionKernel::class }?.get() as? TransactionKernel
                ?: throw IllegalStateException("Class ${TransactionKernel::class} not specified")
    }
    private val kernelRequest: RequestKernel by lazy {
        Util.log(FMPInject, "get(type = ${RequestKernel::class})")
        FMPInject.modules.firstOrNull { it.type == RequestKernel::class }?.get() as? RequestKernel
                ?: throw IllegalStateException("Class ${RequestKernel::class} not specified")
    }

    override fun toString(): String {
        return "[${uuid}]@${resource}"
    }

    override fun equals(other: Any?): Boolean {
        return (other is FMPTransaction && other.uuid == uuid && other.resource == resource)
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun delete(): FMPResult<Boolean> {
        try {
            Util.log(this, "delete()")
            val response: Response = kernel.deleteTransaction(resource.name, uuid, -1L)
                    .parseResponse()
            // isOK fills both the success flag and the Boolean value of the result.
            return FMPResult(response.raw, response.error, response.isOK, response.isOK)
        } catch (e: Exception) {
            Util.log(this, "delete()", e)
            return FMPResult("", "$e", false, false)
        }
    }

    override fun retry(): FMPResult<Boolean> {
        try {
            Util.log(this, "get()")
            this.resource.apply {
                // The transaction's uuid needs the qualified this because the code runs with the
                // resource as receiver. The retry count and interval come from the shared context.
                val response: Response = kernelRequest.v6RetryRequest(name, this@FMPTransactionV1.uuid, -1L,
                        context.retryCount, context.retryInterval, "")
                        .parseResponse()
                return FMPResult(response.raw, response.error, response.isOK, response.isOK)
            }
        } catch (e: Exception) {
            Util.log(this, "get()", e)
            return FMPResult("", "$e", false, false)
        }
    }

    override fun copy(): FMPTransaction.Builder {
        return Builder(context).resource(resource).uuid(uuid)
    }

    class Builder(val context: FMPContext) : FMPTransaction.Builder {

        var uuid: String? = null
        var resource: FMPResource? = null

        override fun uuid(uuid: String): FMPTransaction.Builder {
            this.uuid = uuid
            return this
        }

        override fun resource(resource: FMPResource): FMPTransaction.Builder {
            this.resource = resource
            return this
        }

        override fun build(): FMPTransaction {
            if (resource == null) throw IllegalStateException("Resource not specified")
            // Keeps a uuid set by the caller; otherwise each build draws a fresh random one.
            this.uuid = this.uuid ?: UUID.randomUUID().toString()
            return FMPTransactionV1(this)
        }

        override fun fromJSON(json: String): FMPTransaction {
            return fromJSON(json, FMPTransactionV1::class.java)
        }

    }

}
