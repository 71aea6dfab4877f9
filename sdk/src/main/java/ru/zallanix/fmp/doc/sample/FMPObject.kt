package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPUser

/**
 * [FMPObject.Builder]
 * [FMPObject.rebuild]
 * [FMPObject.equals]
 * [FMPObject.toString]
 */
private fun objectRebuild(obj: FMPResource) {
    // rebuild copies the object, so obj itself keeps its old name.
    obj.rebuild().name("different_resource").build() // создается новый объект, а не меняется текущий!
}

private fun  objectEquals(obj1: FMPUser, obj2: FMPUser) {
    obj1 == obj2
}

/**
 * toString gives the SQL name, so objects can be placed straight into query text.
 */
private fun objectToString(table: FMPTable, user: FMPUser) {
    // подходит для написания SQL-запросов
    "SELECT * FROM $table WHERE $table.user = '$user';" ==
        "SELECT * FROM resource_table WHERE resource_table.user = 'username';"
}
