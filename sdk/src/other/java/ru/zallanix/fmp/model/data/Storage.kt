/*
 * Holds five required strings; equality and copy() cover all five.
 */
package ru.zallanix.fmp.model.data

data class Storage(
    var cache: String,
    var data: String,
    var fmp: String,
    var root: String,
    var user: String
)
