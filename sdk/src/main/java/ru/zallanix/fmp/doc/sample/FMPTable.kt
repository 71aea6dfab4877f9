package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable

private fun tableCreate(fmp: FMP, resource: FMPResource) {
    fmp.table
        .name("output_table") // любое имя по своему усмотрению
        .resource(resource)
        .build()
}

private fun tableName(table: FMPTable) {
    // name is the table's real name in the database.
    val name = table.name // table real name in db
    println("table real name: $name")

    // toString of the table gives its full name, which differs from name.
    println("table full name: $table")
}
