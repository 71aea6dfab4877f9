/*
 * Describes a deprecated HTTP-style request: the resource, path, method, headers and body it
 * carries are set through Builder, and request() runs it and returns the outcome as a Response.
 * rebuild() returns a Builder holding this request's data, so a changed copy can be built.
 * Response keeps the Request it answers, along with the status, body, headers and any exception.
 */
package ru.zallanix.fmp

import ru.zallanix.fmp.exception.FMPException

@Deprecated("Переименовано на FMPWeb. К удалению на следующий релиз", replaceWith = ReplaceWith("web"))
interface FMPRequest : FMPObject {
    val resource: FMPResource
    val path: String
    val method: Method
    val headers: Map<String, String>
    val data: ByteArray

    enum class Method { GET, POST, TRACE, HEAD, PUT, DELETE, PATCH, OPTIONS }

    /**
     * Данные запроса
     */
    data class Request(
        val url: String = "",
        val method: Method = Method.GET,
        val data: ByteArray = byteArrayOf(),
        val headers: Map<String, String> = mapOf(),
    )

    /**
     * Данные ответа
     */
    data class Response(
        val request: Request = Request(),
        val status: Int = -1,
        val data: ByteArray = byteArrayOf(),
        val headers: Map<String, String> = mapOf(),
        val exception: FMPException? = null,

        @Deprecated("Поглощено exception.", replaceWith = ReplaceWith("exception?.message"))
        val error: String = exception?.message ?: ""
    ) {
        /**
         * Checks only the first character of the status in decimal, and requires that no exception
         * is set. For example, 204 gives '2' and counts as OK, while the default -1 gives '-' and
         * does not.
         */
        val isOK: Boolean get() = SUCCESS_CODES_FIRST_DIGIT.contains(status.toString().first()) && exception == null

        companion object {
            private val SUCCESS_CODES_FIRST_DIGIT = listOf('1', '2', '3')
        }
    }

    /**
     * Построитель запросов
     */
    interface Builder : FMPObject.Builder {
        fun method(method: Method): Builder
        fun resource(resource: FMPResource): Builder
        fun data(data: ByteArray): Builder
        fun headers(headers: Map<String, String>): Builder
        fun path(path: String): Builder
        override fun build(): FMPRequest
    }

    /**
     * Исполнение запроса
     */
    fun request(): FMPResult<Response>

    /**
     * Возвращает построитель запроса, содержащий данные этого запроса.
     */
    override fun rebuild(): Builder
}
