package ru.zallanix.fmp

/**
 * Транзакция.
 *
 * @property uuid UUID.
 * @property resource см. [FMPResource].
 * @property status см. [FMPResult]<[Int]>.
 */
interface FMPTransaction : FMPObject {

    /**
     * UUID set through Builder.uuid; delete removes the transaction on the server, and rebuild
     * returns a builder for a changed copy.
     */
    val uuid: String

    /**
     * The resource the transaction belongs to, set through Builder.resource.
     */
    val resource: FMPResource

    /**
     * Read as a property, yet it yields a server result with status flag and possible exception,
     * so each read may depend on the server rather than a stored value.
     */
    val status: FMPResult<Int>

    /**
     * Удаление транзакции на сервере.
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun delete(): FMPResult<Boolean>

    /**
     * @return см. [Builder].
     *
     * @see Builder
     */
    override fun rebuild(): Builder

    /**
     * Построитель транзакции.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Установка UUID.
         *
         * @param uuid UUID.
         * @return см. [Builder].
         *
         * @see Builder
         */
        fun uuid(uuid: String): Builder

        /**
         * Установка ресурса.
         *
         * @param resource см. [FMPResource].
         * @return см. [Builder].
         *
         * @see Builder
         */
        fun resource(resource: FMPResource): Builder

        /**
         * Построение транзакции.
         *
         * @return см. [FMPTransaction].
         *
         * @see FMPTransaction
         */
        override fun build(): FMPTransaction

    }

}
