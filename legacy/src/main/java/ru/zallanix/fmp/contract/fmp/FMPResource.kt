package ru.zallanix.fmp.contract.fmp

import ru.zallanix.fmp.model.FMPResult

/**
 * A named server resource together with the flags that steer how it is fetched, cached and
 * filtered. Instances are immutable through this interface; changes go through copy() and a
 * Builder.
 */
interface FMPResource : FMPObject {
    /**
     * Resource identifier
     */
    val name: String
    /**
     * Resource meta
     */
    val meta: Meta?
    /**
     * Flag for operation. This resource is delta-resource
     * @see transactions
     */
    val isDelta: Boolean
    /**
     * Flag for operation. Cache this resource locally
     */
    val isLocalCached: Boolean
    /**
     * JSON string representation of resource parameters
     */
    val params: String
    /**
     * Flag for operation. Apply resource filtering after retrieve
     */
    val isFiltered: Boolean
    /**
     * List of resource-related queue transactions
     */
    val transactions: FMPResult<List<FMPTransaction>>

    /**
     * Create copy of [FMPResource] as builder
     *
     * @return [FMPResource.Builder]
     */
    fun copy() : Builder

    /**
     * Fluent setters return the same Builder so calls can be chained before build(). Meta and
     * transactions have no setters here, so they cannot be set through this Builder.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Set name of [FMPResource].
         *
         * @param name resource name
         * @return [Builder]
         */
        fun name(name: String) : Builder
        /**
         * Set params of [FMPResource].
         * [FMPResource] query params, which is basically a JSON string.
         *
         * @param params resource params
         * @return [Builder]
         */
        fun params(params: String) : Builder
        /**
         * Set local caching flag of [FMPResource].
         *
         * @param isLocalCached whether the resource is cached locally
         * @return [Builder]
         */
        fun isLocalCached(isLocalCached: Boolean) : Builder
        /**
         * Set flag of delta property of [FMPResource].
         *
         * @param isDelta whether the resource is a delta resource
         * @return [Builder]
         */
        fun isDelta(isDelta: Boolean) : Builder
        /**
         * Set flag of filter property of [FMPResource].
         *
         * @param isFiltered whether the resource result is filtered
         * @return [Builder]
         */
        fun isFiltered(isFiltered: Boolean) : Builder
        /**
         * Create an instance of [FMPResource].
         * @return [FMPResource]
         */
        override fun build() : FMPResource
        /**
         * Creates an instance of [FMPResource] from [JSON string][json].
         * @param json [FMPResource] in JSON format
         * @return [FMPResource]
         */
        override fun fromJSON(json: String) : FMPResource
    }

    /**
     * Resource description as plain data: every field has a default, so a partial or empty payload
     * still yields a Meta with empty strings, zero ids and empty lists. The suppression covers
     * property naming that does not follow Kotlin style.
     */
    @Suppress("PropertyName")
    data class Meta(
        val id: Int = 0,
        val name: String = "",
        val type: String = "",
        val input: Input? = Input(),
        val output: List<Output> = listOf(),
        val lifetime: String = ""
    ) {
        /**
         * Tabular and scalar input descriptions are held apart; either list may be empty. Input
         * itself is nullable on Meta, so readers must handle null as well as the empty default.
         */
        data class Input(
            val tabular: List<InputType> = listOf(),
            val scalar: List<InputType> = listOf()
        )

        data class InputType(
            val name: String = "",
            val columns: List<Column> = listOf()
        )

        data class Output(
            val id: Int = 0,
            val name: String = "",
            val columns: List<Column> = listOf()
        )

        /**
         * A column may carry a nullable source; the default is an empty Source, not null, so null
         * appears only when set explicitly.
         */
        data class Column(
            val id: Int = 0,
            val name: String = "",
            val type: String = "",
            val source: Source? = Source()
        )

        data class Source(
            val name: String = "",
            val type: String = ""
        )
    }
}
