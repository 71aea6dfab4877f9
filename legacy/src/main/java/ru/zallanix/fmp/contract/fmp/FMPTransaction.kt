package ru.zallanix.fmp.contract.fmp

import ru.zallanix.fmp.model.FMPResult

/**
 * A queued operation on a resource, identified by uuid. The resource is non-null, so a transaction
 * never exists without one.
 */
interface FMPTransaction : FMPObject {
    /**
     * [FMPTransaction] identifier
     */
    val uuid: String
    /**
     * This transaction resource
     */
    val resource: FMPResource
    /**
     * Status of this transaction
     */
    val status: Int

    /**
     * Delete queued transaction
     */
    fun delete() : FMPResult<Boolean>
    /**
     * Retry queued transaction
     */
    fun retry() : FMPResult<Boolean>

    /**
     * Create copy of [FMPTransaction] as builder
     *
     * @return [FMPTransaction.Builder]
     */
    fun copy() : Builder

    /**
     * Status has no setter here, so it cannot be set through this Builder; only uuid and resource
     * can be.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Set identifier of [FMPTransaction].
         *
         * @param uuid transaction identifier
         * @return [Builder]
         */
        fun uuid(uuid: String) : Builder
        /**
         * Set resource of [FMPTransaction].
         *
         * @param resource transaction resource
         * @return [Builder]
         */
        fun resource(resource: FMPResource) : Builder
        /**
         * Create an instance of [FMPTransaction].
         * @return [FMPTransaction]
         */
        override fun build() : FMPTransaction
        /**
         * Creates an instance of [FMPTransaction] from [JSON string][json].
         * @param json [FMPTransaction] in JSON format
         * @return [FMPTransaction]
         */
        override fun fromJSON(json: String) : FMPTransaction
    }
}
