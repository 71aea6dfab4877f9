package ru.zallanix.fmp.model.database

interface Database {
    val path: String
    val isOpen: Boolean
    val name: String

    fun open(): Boolean
    fun close(): Boolean
    fun drop(): Boolean
    fun select(query: String): List<Map<String, String>>
    fun query(query: String)
    fun attach(vararg databases: Database): Boolean

    /**
     * A builder holds the file path used by build().
     */
    interface Builder {
        fun path(path: String): Builder
        fun build(): Database
    }
}
