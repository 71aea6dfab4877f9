/*
 * A remote resource carries its name, its parameter string, behaviour flags and the FMPDatabase it
 * belongs to. Its transactions, metadata and tables come back as FMPResult values, next to the
 * rpc, download, dropCache and iterateAsJson operations. Meta nests input and output arguments
 * down to columns and their sources. Each Filter subclass becomes one key/value pair, meant for
 * download's filters list. The Builder mirrors the flags and produces the resource through build.
 */
package ru.zallanix.fmp

interface FMPResource: FMPObject {

    /**
     * Every field has a default, so an empty Meta can be made: ids fall back to -1 and names to
     * empty strings, while output defaults to an empty list but may also be null.
     */
    data class Meta(
        val id: Int = -1,
        val name: String = "",
        val type: String = "",
        val input: Input? = null,
        val output: List<Argument>? = listOf(),
        val lifetime: String? = null
    ) {

        data class Input(
            val tabular: List<Argument> = listOf(),
            val scalar: List<Argument> = listOf(),
        )

        data class Argument(
            val id: Int = -1,
            val name: String = "",
            val columns: List<Column> = listOf(),
        )

        data class Column(
            val id: Int = -1,
            val name: String = "",
            val type: String = "",
            val source: Source = Source(),
        )

        data class Source(
            val name: String = "",
            val type: String = "",
        )

    }

    /**
     * Every filter reduces to a single key/value pair, and the key tells the filter kind apart.
     */
    interface Filter {

        fun toPair(): Pair<String, String>

    }

    class FilterTable(val name: String): Filter {

        override fun toPair(): Pair<String, String> {
            return "table" to name
        }

    }

    class FilterColumn(val name: String, val value: String): Filter {

        override fun toPair(): Pair<String, String> {
            // The column name goes into the key with a col_ prefix, so FilterColumn("code", "5")
            // yields "col_code" to "5".
            return "col_${name}" to value
        }

    }

    class FilterOrder(vararg val columns: String): Filter {

        override fun toPair(): Pair<String, String> {
            // The column names are joined with "+" in the order given, so FilterOrder("a", "b")
            // yields "hh_order" to "a+b".
            return "hh_order" to columns.joinToString("+")
        }

    }

    class FilterSkip(val count: Int): Filter {

        override fun toPair(): Pair<String, String> {
            // The count is sent as its decimal text, with no range check here.
            return "hh_skip" to count.toString()
        }

    }

    class FilterLimit(val count: Int): Filter {

        override fun toPair(): Pair<String, String> {
            // Like FilterSkip, the count goes out unchecked as decimal text under its own key.
            return "hh_limit" to count.toString()
        }

    }

    val name: String
    val isDelta: Boolean
    val isCacheByParams: Boolean
    val params: String
    val isFilter: Boolean
    val isResumeDownload: Boolean // загрузка с места, на котором закончилась
    val database: FMPDatabase

    val transactions: FMPResult<List<FMPTransaction>>
    val meta: FMPResult<Meta>
    val tables: FMPResult<List<FMPTable>>

    fun rpc(): FMPResult<Boolean>
    /**
     * Every argument defaults to null, so a bare download() call passes no transaction, no filters
     * and no progress callback.
     */
    fun download(transaction: FMPTransaction? = null, filters: List<Filter>? = null, onProgress: ((Double) -> Unit)? = null): FMPResult<Boolean>
    fun dropCache(): FMPResult<Boolean>
    fun iterateAsJson(table: FMPTable): FMPResult<Iterator<String>>
    override fun rebuild(): Builder


    /** Resource builder */
    interface Builder : FMPObject.Builder {

        /**
         * This default returns this without keeping the API, so chained calls keep the resource
         * Builder type.
         */
        override fun api(api: FMP.API): Builder = this

        fun name(name: String): Builder

        fun params(params: String): Builder

        fun cacheByParams(cacheByParams: Boolean): Builder

        fun delta(delta: Boolean): Builder

        fun filter(filter: Boolean): Builder

        fun resumeDownload(enable: Boolean): Builder  // загрузка с места, на котором закончилась

        override fun build(): FMPResource
    }
}
