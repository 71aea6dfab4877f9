package ru.zallanix.fmp.contract.fmp

import ru.zallanix.fmp.model.FMPResult

/**
 * Framework-level helpers with no state of their own. Only checkConnection and reEncrypt report
 * through FMPResult; the version getters return a String directly.
 */
interface FMPUtil : FMPObject {

    /**
     * Return the version of core as string
     */
    fun getVersionCore(): String
    /**
     * Return the version of framework code as string
     */
    fun getVersionFramework(): String
    /**
     * Check whether the framework can connect to the server with current setting
     */
    fun checkConnection(): FMPResult<Boolean>
    /**
     * Re-encrypt with new encryption key
     */
    fun reEncrypt(key: String): FMPResult<Boolean>

    /**
     * Create copy of [FMPUtil] as builder
     *
     * @return [FMPUtil.Builder]
     */
    fun copy() : Builder

    /**
     * No setters are declared, so build() and fromJSON are the only ways this Builder configures
     * an instance.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Create an instance of [FMPUtil].
         * @return [FMPUtil]
         */
        override fun build() : FMPUtil
        /**
         * Creates an instance of [FMPUtil] from [JSON string][json].
         * @param json [FMPUtil] in JSON format
         * @return [FMPUtil]
         */
        override fun fromJSON(json: String) : FMPUtil
    }
}
