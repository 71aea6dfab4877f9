package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPUser

/** [FMPDatabase.Builder.build] */
private fun databaseCreate(fmp: FMP, user: FMPUser) {
    // The database file sits under the user's storage, so each user gets a separate file at the
    // same relative name.
    fmp.database
        .path("${user.storage}/example.db")
        .build()
}

/**
 * [FMPDatabase.open]
 * [FMPDatabase.close]
 * [FMPDatabase.drop]
 */
private fun databaseOpenCloseDelete(database: FMPDatabase) {
    // открываем базу
    val open: Boolean = database.open().result
    // закрываем базу
    val close: Boolean = database.close().result
    // удаляем базу
    val drop: Boolean = database.drop().result
}

/** [FMPDatabase.query] [FMPDatabase.select] */
private fun databaseQuery(database: FMPDatabase) {
    // подготавливаем SQL-запрос
    val query = "DROP TABLE my_table;"
    // выполняем запрос
    val result1: Boolean = database.query(query).result
    // выполняем SELECT
    val select = "SELECT * FROM my_table;"
    // Each row maps column name to value, and values may be null, hence Any?.
    val result2: List<Map<String, Any?>> = database.select(select).result
}

/** [FMPDatabase.select] */
private fun databaseSelect(database: FMPDatabase) {
    // формируем запрос
    val query = "SELECT * FROM my_table;"
    // выполняем запрос
    val result: List<Map<String, Any?>> = database.select(query).result
}

/**
 * [FMPDatabase.attach]
 */
private fun databaseAttach(db1: FMPDatabase, db2: FMPDatabase, db3: FMPDatabase) {
    // Interpolating a database object yields its SQL name, so the query can address tables of
    // attached databases.
    val query = "SELECT $db1.table1.id, $db2.table2.data " +
                "FROM $db1.table1 JOIN ON $db1.table1.id = $db3.table3.id;"

    // db2 and db3 must be attached before the select, otherwise their names in the query do not
    // resolve.
    db1.attach(db2, db3)
    db1.select(query).result
}
