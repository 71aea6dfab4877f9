/*
 * A query over tables holds its text and the transactions it belongs to, and fetches data in two
 * ways. read returns rows as string-to-string maps, and download reports fractional progress
 * through an optional callback; both wrap their result in FMPResult. The Builder gathers SQL-style
 * clauses in chained calls and ends with build, while rebuild on an existing query returns a
 * Builder again.
 */
package ru.zallanix.fmp

interface FMPQuery: FMPObject {

    val query: String
    val transactions: List<FMPTransaction>

    override fun rebuild(): Builder

    /**
     * Each list element is one row, with string keys mapped to string values.
     */
    fun read(): FMPResult<List<Map<String, String>>>
    fun download(onProgress: ((Double) -> Unit)? = null): FMPResult<Boolean>

    enum class Join { INNER, LEFT }

    enum class Order { ASC, DESC }

    /** Query builder */
    interface Builder : FMPObject.Builder {

        /**
         * This default ignores its argument and returns this, so chained calls keep the query
         * Builder type.
         */
        override fun api(api: FMP.API): Builder = this

        fun select(columns: String): Builder

        fun from(table: FMPTable): Builder

        fun where(where: String): Builder

        fun join(table: FMPTable, join: Join = Join.INNER): Builder

        fun on(on: String): Builder

        fun order(columns: Map<String, Order>): Builder

        fun using(column: String): Builder

        fun group(by: String): Builder

        fun having(condition: String): Builder

        fun limit(limit: Int, offset: Int): Builder

        fun transactions(transactions: List<FMPTransaction>): Builder

        override fun build(): FMPQuery
    }
}
