package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction

/**
 * Every builder flag is shown here only to list the available options; the values are
 * placeholders.
 */
private fun resourceCreateExtra(fmp: FMP) {
    fmp.resource.name("...")
            .params("...")
            .cacheByParams(true)
            .delta(true)
            .filter(true)
            .build()
}

// region Создание ресурса
private fun resourceCreate(fmp: FMP) {
    // The params are a JSON string, so quotes must be escaped. Both keys are sent with explicit
    // null values.
    fmp.resource.name("resource")
            .params("{\"delete_ids\":null,\"upsert_rows\":null}")
            .build()
}
// endregion

// region Взаимодействие с БД
private fun resourceDatabaseAccess(resource: FMPResource) {
    resource.database.query("CREATE INDEX ...")
}
// endregion

// region Получение списка транзакций по ресурсу
private fun resourceGetTransactions(resource: FMPResource) {
    // This cast is unchecked for the element type. A wrong element type fails later, inside
    // forEach, not here.
    val transactions = resource.transactions.result as List<FMPTransaction>
    // This deletes every transaction of the resource, not just finished ones.
    transactions.forEach { it.delete() }
}
// endregion

// region Получение метаданных ресурса
private fun resourceGetMeta(resource: FMPResource) {
    val meta = resource.meta.result as FMPResource.Meta
    meta.lifetime
}
// endregion

// region Получение списка таблиц ресурса
private fun resourceGetTables(resource: FMPResource) {
    val tables = resource.tables.result as List<FMPTable>
    tables.forEach { it.name }
}
// endregion

// region Загрузка конкретных таблиц
private fun resourceDownload(fmp: FMP, resource: FMPResource) {
    // The download runs inside a transaction built for this same resource.
    val transaction = fmp.transaction.resource(resource).build()
    // Only the tables named in the filter list are downloaded. The lambda receives progress as a
    // Double.
    resource.download(
            transaction,
            listOf(FMPResource.FilterTable("output_table"))
    ) { progress: Double ->
        println("progress: $progress")
    }
}
// endregion

// region Вызов функции в ресурсе
private fun resourceRPC(resource: FMPResource) {
    // The cast to Boolean throws if the result is null or of another type.
    resource.rpc().result as Boolean
}
// endregion

// region Очистка таблиц ресурса
private fun resourceDropCache(resource: FMPResource) {
    // As with rpc, the result is cast straight to Boolean, so a null result throws.
    resource.dropCache().result as Boolean
}
// endregion
