package ru.zallanix.fmp

import ru.zallanix.fmp.model.di.Instance

interface FMPTransaction : FMPObject {
    val uuid: String
    val resource: FMPResource

    val status: FMPResult<Int>

    override fun rebuild(): Builder
    abstract class Builder(internal val instance: Instance) : FMPObject.Builder {
        /**
         * Transactions keep the current builder whatever API is requested.
         */
        override fun api(api: FMP.API): Builder = this
        abstract fun uuid(uuid: String): Builder
        abstract fun resource(resource: FMPResource): Builder

        abstract override fun build(): FMPTransaction
    }

    fun delete(): FMPResult<Boolean>
}
