package ru.zallanix.fmp.contract.fmp

/**
 * A named table bound to an optional resource. toString() is redeclared so every implementation
 * has to state its own string form.
 */
interface FMPTable : FMPObject {
    /**
     * Table identifier (name)
     */
    val name: String
    /**
     * This table resource
     */
    val resource: FMPResource?
    /**
     * Table representation as a string
     */
    override fun toString(): String

    /**
     * Create copy of [FMPTable] as builder
     *
     * @return [FMPTable.Builder]
     */
    fun copy() : Builder

    /**
     * The resource setter accepts null, matching the nullable resource property on the table.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Set name of [FMPTable].
         *
         * @param name table name
         * @return [Builder]
         */
        fun name(name: String) : Builder
        /**
         * Set resource of [FMPTable].
         *
         * @param resource table resource
         * @return [Builder]
         */
        fun resource(resource: FMPResource?) : Builder
        /**
         * Create an instance of [FMPTable].
         * @return [FMPTable]
         */
        override fun build() : FMPTable
        /**
         * Creates an instance of [FMPTable] from [JSON string][json].
         * @param json [FMPTable] in JSON format
         * @return [FMPTable]
         */
        override fun fromJSON(json: String) : FMPTable
    }
}
