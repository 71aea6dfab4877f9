/*
 * Shows the database calls of the SDK. A handle is built from fmp.database with a path under the
 * user's storage, then opened, closed, dropped, queried or selected from. Each call's returned
 * value is read through its result, cast to the type that call yields.
 */
package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPUser

private fun databaseCreate(fmp: FMP, user: FMPUser) {
    fmp.database
        .path("${user.storage}/example.db")
        .build()
}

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
    database.query(query)
        .result as Boolean

    val select = "SELECT * FROM my_table;"
    // select yields rows as a list of maps from column name to a nullable string value.
    val result = database.select(select)
        .result as List<Map<String, String?>>
}

private fun databaseSelect(database: FMPDatabase) {
    val query = "SELECT * FROM my_table;"
    val result = database.select(query)
        .result as List<Map<String, String?>>
}

private fun databaseAttach(db1: FMPDatabase, db2: FMPDatabase, db3: FMPDatabase) {
    // Each attached database is interpolated via its toString, the name it is attached under;
    // db1's own tables need no prefix.
    val query = "SELECT table1.id, $db2.table2.data FROM table1 JOIN $db2.table2 ON $db2.table2.id = table1.id JOIN $db3.table3 ON $db3.table3.id = table1.id;"

    // db2 and db3 are attached before the select whose query refers to their tables.
    db1.attach(listOf(db2, db3))
    val result = db1.select(query)
        .result as List<Map<String, String?>>
}
