package ru.zallanix.fmp

import kotlin.jvm.Throws
import ru.zallanix.fmp.exception.FMPException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.fmp.v1.FMPWebV1
import ru.zallanix.fmp.model.fmp.v2.FMPWebV2

interface FMPWeb : FMPObject {

    enum class Method { GET, POST, TRACE, HEAD, PUT, DELETE, PATCH, OPTIONS }

    val method: Method
    val data: ByteArray
    val resource: FMPResource
    val headers: Map<String, String>
    val path: String

    fun request(): FMPResult<FMPWeb.Response>

    override fun rebuild(): Builder

    /**
     * Web request builder
     */
    abstract class Builder(internal open val instance: Instance) : FMPObject.Builder {

        /**
         * Unlike the other setters this may return a different builder for the chosen API version,
         * so callers must continue with the returned value; state set earlier on this builder is
         * not carried over.
         */
        override fun api(api: FMP.API): Builder {
            return when (api) {
                FMP.API.V1 -> FMPWebV1.Builder(instance)
                FMP.API.V2 -> FMPWebV2.Builder(instance)
            }
        }

        abstract fun method(method: Method): Builder
        abstract fun resource(resource: FMPResource): Builder
        abstract fun data(data: ByteArray): Builder
        abstract fun headers(headers: Map<String, String>): Builder
        abstract fun path(path: String): Builder
        /**
         * Implementations may throw when required fields are missing.
         */
        @Throws(StateException::class)
        abstract override fun build(): FMPWeb
    }

    data class Request(
            val url: String = "",
            val method: Method = Method.GET,
            val data: ByteArray = ByteArray(0),
            val headers: Map<String, String> = emptyMap()
    )

    /**
     * Defaults describe an empty failed response: status -1 is never reported as OK.
     */
    data class Response(
            val request: Request = Request(),
            val status: Int = -1,
            val data: ByteArray = ByteArray(0),
            val headers: Map<String, String> = emptyMap(),
            val exception: FMPException? = null,
            var stats: Stats = Stats()
    ) {
        companion object {
            private val SUCCESS_CODES_FIRST_DIGIT = listOf('1', '2', '3')
        }

        val isOK: Boolean
            get() {
                // Only the first character of the decimal status is checked, so -1 yields '-' and
                // fails, while 200, 302 and also 1000 or 3xx-looking values like 35 pass.
                val firstDigit = status.toString().first()
                return SUCCESS_CODES_FIRST_DIGIT.contains(firstDigit) && exception == null
            }
    }

    data class Stats(
            var connectionTime: Long = 0,
            var downloadSize: Long = 0,
            var downloadTime: Long = 0,
            var responseTime: Long = 0,
            var uploadSize: Long = 0,
            var uploadTime: Long = 0
    )
}
