package ru.zallanix.fmp

import ru.zallanix.fmp.model.di.Instance

interface FMPTable: FMPObject {

    val name: String
    val resource: FMPResource

    /**
     * Each implementation must give its own text form, since this overrides the inherited one.
     */
    override fun toString(): String
    fun rebuild(): Builder

    /** Table builder */
    abstract class Builder(internal val instance: Instance): FMPObject.Builder {
        /**
         * Ignores the given API and returns this builder, so the API cannot be changed through a
         * table builder.
         */
        override fun api(api: FMP.API): Builder = this
        abstract fun name(name: String): Builder
        abstract fun resource(resource: FMPResource): Builder
        abstract override fun build(): FMPTable
    }

}
