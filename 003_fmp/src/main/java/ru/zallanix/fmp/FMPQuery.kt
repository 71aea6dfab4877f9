package ru.zallanix.fmp

import ru.zallanix.fmp.model.di.Instance

interface FMPQuery: FMPObject {

    val query: String
    val transactions: List<FMPTransaction>

    fun rebuild(): Builder

    /**
     * Each row comes back as a map from column name to value, with every value as a string.
     */
    fun read(): FMPResult<List<Map<String, String>>>
    fun download(onProgress: ((Double) -> Unit)? = null): FMPResult<Boolean>

    enum class Join { INNER, LEFT }

    enum class Order { ASC, DESC }

    /** Query builder */
    abstract class Builder(internal val instance: Instance): FMPObject.Builder {

        /**
         * Ignores the given API and returns this builder unchanged, so a query keeps whatever API
         * its instance already uses.
         */
        override fun api(api: FMP.API): Builder = this

        abstract fun select(columns: String): Builder

        abstract fun from(table: FMPTable): Builder

        abstract fun where(where: String): Builder

        abstract fun join(table: FMPTable, join: Join = Join.INNER): Builder

        abstract fun on(on: String): Builder

        abstract fun order(columns: Map<String, Order>): Builder

        abstract fun using(column: String): Builder

        abstract fun group(by: String): Builder

        abstract fun having(condition: String): Builder

        /**
         * Takes the row count first and the number of rows to skip second.
         */
        abstract fun limit(limit: Int, offset: Int): Builder

        abstract fun transactions(transactions: List<FMPTransaction>): Builder

        abstract override fun build(): FMPQuery
    }
}
