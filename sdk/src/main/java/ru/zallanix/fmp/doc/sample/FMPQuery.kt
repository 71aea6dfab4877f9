package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPQuery
import ru.zallanix.fmp.FMPTable

/** [FMPQuery.Builder.build] */
private fun queryCreate(fmp: FMP, table: FMPTable) {
    // строим объект
    fmp.query
        .select("*")
        .from(table)
        .build()
}

/**
 * [FMPQuery.Builder.select]
 * [FMPQuery.Builder.from]
 * [FMPQuery.Builder.join]
 * [FMPQuery.Builder.on]
 * [FMPQuery.Builder.where]
 * [FMPQuery.Builder.build]
 */
private fun queryComplex(fmp: FMP, table1: FMPTable, table2: FMPTable) {
    // строим объект
    fmp.query
        .select("${table1}.name, $table2.value")
        .from(table1)
        .join(table2, FMPQuery.Join.INNER)
        .on("${table1}.id = $table2.user_id")
        .where("$table2.value >= 1000 and $table2.something = 'abc'")
        .build()
}

/**
 * [FMPQuery.download]
 * [FMPQuery.read]
 */
private fun queryDownloadRead(query: FMPQuery, isOnline: Boolean) {
    // download refreshes the local copy and needs a network; read then works offline on whatever
    // was last downloaded.
    if (isOnline) {
        // скачиваем таблицу целиком
        query.download()
    }
    // читаем таблицу по условиям
    query.read() // FMPResult<List<Map<String, Any?>>>
}
