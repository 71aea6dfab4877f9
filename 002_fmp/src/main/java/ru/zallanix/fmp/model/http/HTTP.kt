package ru.zallanix.fmp.model.http

import ru.zallanix.fmp.exception.FMPException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface HTTP {
    val url: String
    val method: Method
    val data: ByteArray
    val headers: Map<String, String>

    /**
     * By default the whole response body is read into memory; pass a custom process to stream or
     * limit it.
     */
    fun request(process: (Connection) -> ByteArray = { it.input.readBytes() }): Response

    enum class Method { GET, POST, TRACE, HEAD, PUT, DELETE, PATCH, OPTIONS }

    class Request(
        val url: String,
        val method: Method,
        val data: ByteArray,
        val headers: Map<String, String>
    )

    class Response(
        val request: Request,
        val status: Int,
        val data: ByteArray,
        val headers: Map<String, String>,
        val exception: FMPException?
    ) {
        val isOK = checkCanContinue(status) && exception == null
    }

    companion object {
        private val SUCCESS_CODES_FIRST_DIGIT = listOf('1', '2', '3')

        /**
         * Only the first digit is checked, so any 1xx, 2xx or 3xx counts as success: 302 passes,
         * 404 and 500 do not. A negative code starts with '-' and fails.
         */
        fun checkCanContinue(code: Int) = SUCCESS_CODES_FIRST_DIGIT.contains(code.toString().first())
    }

    interface Builder {
        fun address(address: String): Builder
        fun method(method: Method): Builder
        fun data(data: ByteArray): Builder
        fun headers(headers: Map<String, String>): Builder
        fun authorization(authorization: Boolean): Builder

        fun build(): HTTP
    }

    interface Connection {
        val headers: Map<String, List<String>>
        /**
         * Reading the code can throw IOException, for example when the connection drops before a
         * status line arrives.
         */
        @get:Throws(IOException::class)
        val code: Int
        val error: String

        val input: InputStream
        val output: OutputStream
    }
}
