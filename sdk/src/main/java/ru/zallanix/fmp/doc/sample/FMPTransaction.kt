/*
 * Sample calls that build a transaction for a resource, read its status and delete it.
 */
package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTransaction

private fun transactionCreate(fmp: FMP, resource: FMPResource) {
    fmp.transaction.resource(resource).build()
}

/**
 * The status result is cast to Number and then narrowed to Int.
 */
private fun transactionGetStatus(transaction: FMPTransaction) {
    (transaction.status.result as Number).toInt()
}

private fun transactionDelete(transaction: FMPTransaction) {
    transaction.delete().result as Boolean
}
