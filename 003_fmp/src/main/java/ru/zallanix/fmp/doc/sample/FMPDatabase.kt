package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPUser

/**
 * Sample of building a database handle whose file lives under the user's storage directory.
 */
private fun databaseCreate(fmp: FMP, user: FMPUser) {
    fmp.database
        .path("${user.storage}/example.db")
        .build()
}

/**
 * Each step's result is cast to Boolean; the calls run in order open, close, drop.
 */
private fun databaseOpenCloseDelete(database: FMPDatabase) {
    database.open()
        .result as Boolean

    database.close()
        .result as Boolean

    database.drop()
        .result as Boolean
}

private fun databaseQuery(database: FMPDatabase) {
    val query = "DROP TABLE my_table;"
    // query() runs a statement with no rows; its result is a Boolean.
    database.query(query)
        .result as Boolean

    val select = "SELECT * FROM my_table;"
    // select() yields one map per row, keyed by column name; values are nullable strings.
    val result = database.select(select)
        .result as List<Map<String, String?>>
}

private fun databaseSelect(database: FMPDatabase) {
    val query = "SELECT * FROM my_table;"
    val result = database.select(query)
        .result as List<Map<String, String?>>
}

private fun databaseAttach(db1: FMPDatabase, db2: FMPDatabase, db3: FMPDatabase) {
    // Each database is interpolated via its toString, so that text is what names it in the query.
    val query = "SELECT $db1.table1.id, $db2.table2.data FROM $db1.table1 JOIN ON $db1.table1.id = $db3.table3.id;"

    // Attaching must come before the select, or the names of db2 and db3 are not known to db1.
    db1.attach(listOf(db2, db3))
    val result = db1.select(query)
        .result as List<Map<String, String?>>
}
