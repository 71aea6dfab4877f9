package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable

private fun tableCreate(fmp: FMP, resource: FMPResource) {
    fmp.table.name("output_table")
            .resource(resource)
            .build()
}

private fun tableName(table: FMPTable) {
    // name gives the table's own name.
    println("table real name: ${table.name}")
    // String interpolation uses toString(), which yields the full name.
    println("table full name: $table")
}
