package ru.zallanix.fmp

import ru.zallanix.fmp.exception.FMPException

/**
 * Информация о результате выполнения запроса к серверу.
 *
 * @property request см. [RequestInfo].
 * @property status код ответа сервера.
 * @property headers заголовки ответа сервера.
 * @property data тело ответа сервера.
 * @property exception исключение.
 * @property error ошибка.
 * @property stats статистика запроса.
 */
data class FMPResponse(
    val request: RequestInfo,
    val status: Int,
    val headers: Map<String, String>,
    val data: ByteArray,
    val exception: FMPException?,
    @Deprecated(
        message = "Появился полноценный exception!",
        replaceWith = ReplaceWith("exception?.message.orEmpty()")
    )
    val error: String = exception?.message.orEmpty(),
    val stats: Stats = Stats()
) {

    /**
     * Статистика выполнения запроса.
     */
    data class Stats(
        val connectionTime: Long = 0,
        val downloadSize: Long = 0,
        val downloadTime: Long = 0,
        val responseTime: Long = 0,
        val uploadSize: Long = 0,
        val uploadTime: Long = 0
    )

    /**
     * Информация о запросе.
     *
     * @property url URL.
     * @property method метод.
     * @property data данные.
     * @property headers заголовки.
     */
    data class RequestInfo(
        val url: String,
        val method: String,
        val data: ByteArray,
        val headers: Map<String, String>
    )

}
