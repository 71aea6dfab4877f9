package ru.zallanix.fmp

/**
 * Утилита FMP.
 *
 * @property version версия.
 */
interface FMPUtil {

    /**
     * Version of this utility, distinct from ServerInfo, whose platform and api versions default
     * to empty strings and whose api list defaults to empty when the server reports nothing.
     */
    val version: String

    /**
     * Проверка соединения с сервером.
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun checkConnection(): FMPResult<Boolean>

    /**
     * Информация о сервере.
     *
     * @return см. [FMPResult]<[ServerInfo]>.
     *
     * @see FMPResult
     * @see ServerInfo
     */
    fun getServerInfo(): FMPResult<ServerInfo>

    /**
     * Информация о сервере.
     *
     * @property platform см. [ServerInfo].[Platform].
     * @property api [ServerInfo].[Api].
     */
    data class ServerInfo(
        val platform: Platform = Platform(),
        val api: List<Api> = emptyList()
    ) {

        /**
         * Информация о платформе.
         *
         * @property version версия.
         */
        data class Platform(
            val version: String = ""
        )

        /**
         * API сервера.
         *
         * @property version версия.
         */
        data class Api(
            val version: String = ""
        )

    }

}
