/*
 * Declares a database contract whose reads return rows as column-name to string maps, either all
 * at once or lazily through an iterator, plus a path-setting builder.
 */
package ru.zallanix.fmp.model.database

interface Database {

    val isOpen: Boolean
    val path: String
    val name: String

    fun open(): Boolean

    fun close(): Boolean

    fun select(query: String): List<Map<String, String>>

    fun query(query: String)

    fun drop(): Boolean

    fun attach(vararg databases: Database): Boolean

    fun iterator(query: String): Iterator<Map<String, String>>

    interface Builder {

        fun path(path: String): Builder

        fun build(): Database
    }
}
