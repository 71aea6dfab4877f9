/*
 * Runs one HTTP exchange over HttpURLConnection with retries and returns a response object holding
 * status, body, headers, any error and timing stats, instead of throwing. Each attempt in request
 * authenticates the user when required and merges headers. prepareRequest then opens the
 * connection and writes the body, and the caller's process lambda reads the reply through the
 * Connection wrapper. prepareResponse disconnects and packages the result. Failures become
 * FMPException subclasses, with JSON error bodies parsed to choose a specific one. The fields
 * mergedHeaders and stats are overwritten during every attempt and read by every response built
 * afterwards.
 */
package ru.zallanix.fmp.model.http

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.System.currentTimeMillis
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.zallanix.fmp.exception.CertException
import ru.zallanix.fmp.exception.FMPException
import ru.zallanix.fmp.exception.LicenseException
import ru.zallanix.fmp.exception.NetworkIOException
import ru.zallanix.fmp.exception.NotFoundException
import ru.zallanix.fmp.exception.ServerException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.exception.UnauthorizedException
import ru.zallanix.fmp.exception.UnknownException
import ru.zallanix.fmp.exception.UserDisabledException
import ru.zallanix.fmp.model.Util.log
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.serialization.Json

/**
 * Instances come only from Builder, since the constructor is private.
 */
class HttpURLConnectionHTTP private constructor(
    private val context: FMPContext,
    private val authorization: Boolean,
    override val url: String,
    override val data: ByteArray,
    override val method: HTTP.Method,
    override val headers: Map<String, String>
) : HTTP {

    /**
     * Empty until mergeHeaders runs, so a response built before the first attempt reports no
     * request headers.
     */
    private var mergedHeaders: Map<String, String> = emptyMap()

    private val currentRequest: HTTP.Request
        get() = HTTP.Request(url, method, data, mergedHeaders)

    /**
     * Shared by all attempts and not reset, so a value set by an earlier attempt stays unless a
     * later one overwrites it.
     */
    private var stats: HTTP.Stats = HTTP.Stats()

    /**
     * Every outcome, including exhausted retries, comes back as a response; nothing is thrown to
     * the caller, and failures carry status -1 or the exception field.
     */
    override fun request(process: (HTTP.Connection) -> ByteArray): HTTP.Response {
        var tries: Int = 0
        var result: HTTP.Response? = null
        var exception: FMPException? = null
        var connection: HttpURLConnection? = null
        var isRequestOK = false
        try {
            log("request()")
            // Only network failures are retried; any other outcome ends the loop
            while (!isRequestOK && canTryAgain(tries)) {
                tries++
                exception = null
                try {
                    if (authorization)
                        context.user.auth()
                    mergeHeaders()
                    connection = prepareRequest()
                    // For GET, reading responseCode sends the request and waits for the status,
                    // which is timed as responseTime; other methods get their status later inside
                    // process or prepareResponse.
                    if (method == HTTP.Method.GET) {
                        var time = currentTimeMillis()
                        connection.responseCode
                        stats.responseTime = currentTimeMillis() - time
                    }

                    var response: ByteArray = ByteArray(0)
                    try {
                        var time = currentTimeMillis()
                        response = process(Connection(connection))
                        stats.downloadTime = currentTimeMillis() - time
                        stats.downloadSize = connection.contentLengthLong
                    } catch (e: ServerException) {
                        // The raw body and status are parsed again and may yield a more specific
                        // exception, such as UnauthorizedException for 401.
                        exception = parseFMPError(e.raw, connection.responseCode) ?: e
                    } catch (e: FMPException) {
                        exception = e
                    } catch (e: Exception) {
                        // An error body that parses wins; otherwise the failure counts as network
                        // trouble and the attempt is repeated.
                        val err = Connection(connection).error
                        exception = parseFMPError(err, connection.responseCode) ?: NetworkIOException(e)
                    }

                    // Any result other than a network error is final, including server errors and
                    // other FMPExceptions.
                    if (exception !is NetworkIOException)
                        isRequestOK = true

                    // Even a failed attempt yields a response carrying its exception, so running
                    // out of attempts returns it rather than throwing.
                    result = prepareResponse(connection, response, exception)
                } catch (e: SSLHandshakeException) {
                    exception = CertException(e)
                } catch (e: Exception) {
                    exception = NetworkIOException(e)
                } finally {
                    // Waits only when another attempt will follow; runBlocking blocks the calling
                    // thread for retryInterval seconds.
                    if (!isRequestOK && canTryAgain(tries))
                        runBlocking {
                            delay(context.retryInterval * 1000L)
                        }
                }
            }
            // UnknownException is reached only when the loop never ran, e.g. a negative
            // retryCount.
            return result ?: throw (exception ?: UnknownException(message = "tries = $tries"))
        } catch (e: FMPException) {
            log("request()", e)
            return emptyResponse(e)
        } catch (e: Exception) {
            log("request()", e)
            return emptyResponse(UnknownException(e))
        }
    }

    /**
     * Status -1 marks that no HTTP status was obtained.
     */
    private fun emptyResponse(exception: FMPException? = null): HTTP.Response = HTTP.Response(
        request = currentRequest,
        status = -1,
        data = ByteArray(0),
        headers = emptyMap(),
        exception = exception,
        stats = stats
    )

    /**
     * Properties must be set before connect; then the body is written and timed. IOExceptions,
     * including a malformed URL, become NetworkIOException, and other errors reach request's
     * generic handler.
     */
    private fun prepareRequest(): HttpURLConnection {
        try {
            log("prepareConnection()")

            val urlObj = URL(url)
            val result = (urlObj.openConnection() as HttpURLConnection).apply {

                if (this is HttpsURLConnection) {
                    if (context.certCheck) {
                        // Trust only the certificate configured in the context
                        context.cert?.let { cert ->
                            val ca = CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()) as X509Certificate
                            // An empty keystore holding only this certificate, so the trust
                            // manager accepts only chains ending at it.
                            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).also {
                                it.load(null, null)
                                it.setCertificateEntry("FMP", ca)
                            }
                            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                            tmf.init(ks)
                            sslSocketFactory = SSLContext.getInstance("TLS").also {
                                it.init(null, tmf.trustManagers, null)
                            }.socketFactory

                        }
                    }
                    // With checking against the configured certificate turned off in the context,
                    // the default factory checks the system's trusted certificates
                }

                // requestTimeout is in seconds, e.g. 30 gives 30000 ms, applied to connecting and
                // to each read separately.
                connectTimeout = context.requestTimeout * 1000
                readTimeout = context.requestTimeout * 1000

                requestMethod = method.name
                doInput = true
                // outputStream is usable only when doOutput is true, so only POST and PUT bodies
                // can be sent.
                doOutput = when (method) {
                    HTTP.Method.POST -> true
                    HTTP.Method.PUT -> true
                    else -> false
                }

                applyHeaders(this, mergedHeaders)
            }
            var time: Long = currentTimeMillis()
            result.connect()
            stats.connectionTime = currentTimeMillis() - time
            // Recorded even for an empty body, giving 0.
            stats.uploadSize = data.size.toLong()
            time = currentTimeMillis()
            writeData(result, data)
            stats.uploadTime = currentTimeMillis() - time
            return result
        } catch (e: IOException) {
            context.log.error("$this : prepareRequest() : $e")
            throw NetworkIOException(e)
        }
    }

    /**
     * disconnect comes before responseCode and headerFields are read; any exception from building
     * the response gives an empty response with UnknownException.
     */
    private fun prepareResponse(
        connection: HttpURLConnection,
        result: ByteArray,
        exception: FMPException? = null
    ): HTTP.Response {
        return try {
            connection.log("prepareResponse(result.size = ${result.size})")
            connection.disconnect()

            HTTP.Response(
                request = currentRequest,
                status = connection.responseCode,
                data = result,
                headers = connection.headerFields.mapValues {
                    // Only the first value of a repeated header is kept, and an empty value list
                    // becomes "".
                    it.value.firstOrNull() ?: ""
                },
                exception = exception,
                stats = stats
            )
        } catch (e: Exception) {
            connection.log("prepareResponse(result.size = ${result.size})", e)
            emptyResponse(UnknownException(e))
        }
    }

    /**
     * Defaults are GET, an empty body, no headers and authorization on; only the address is
     * required.
     */
    class Builder(private val context: FMPContext) : HTTP.Builder {

        private var url: String? = null

        private var method: HTTP.Method = HTTP.Method.GET

        private var data: ByteArray = ByteArray(0)

        private var headers: Map<String, String> = emptyMap()

        private var authorization: Boolean = true

        override fun address(address: String) = this.apply {
            url = address
        }

        override fun method(method: HTTP.Method): HTTP.Builder = this.apply {
            this.method = method
        }

        override fun data(data: ByteArray) = this.apply {
            this.data = data
        }

        override fun headers(headers: Map<String, String>) = this.apply {
            this.headers = headers
        }


        override fun authorization(authorization: Boolean): HTTP.Builder = this.apply {
            this.authorization = authorization
        }

        /**
         * Throws StateException when address was never called.
         */
        override fun build(): HTTP = HttpURLConnectionHTTP(
            context = context,
            authorization = authorization,
            url = url ?: throw StateException("URL не указан."),
            method = method,
            data = data,
            headers = headers
        )

    }

    /**
     * Runs after auth on each attempt, so a token renewed by auth is used. In headers + result the
     * right side wins: a request header Accept=a with context Accept=b ends as b. Authorization is
     * added only for a non-empty token.
     */
    private fun mergeHeaders() {
        val result = mutableMapOf<String, String>().apply {
            putAll(context.headers)

            if (authorization)
                context.user.token.let {
                    if (it.isNotEmpty())
                        put("Authorization", "Bearer $it")
                }
        }
        mergedHeaders = headers + result
    }

    /**
     * An exception stops setting the remaining headers and is logged, not thrown.
     */
    private fun applyHeaders(connection: HttpURLConnection, headers: Map<String, String>) {
        try {
            connection.log("applyHeaders(headers.size = ${headers.size})")
            headers.forEach { (k: String, v: String) ->
                connection.setRequestProperty(k, v)
            }
        } catch (e: Exception) {
            connection.log("applyHeaders(headers.size = ${headers.size})", e)
        }
    }

    private fun writeData(connection: HttpURLConnection, data: ByteArray) {
        try {
            connection.log("writeData(data.size = ${data.size})")
            // Skipping empty bodies avoids opening outputStream for GET, where doOutput is false.
            if (data.isNotEmpty())
                connection.outputStream.write(data)
        } catch (e: IOException) {
            connection.log("writeData(data.size = ${data.size})", e)
            throw NetworkIOException(e)
        } catch (e: Exception) {
            connection.log("writeData(data.size = ${data.size})", e)
            throw UnknownException(e)
        }
    }

    /**
     * Precedence is API-version disabled codes first, then the HTTP status, then ServerException
     * with the body's description and code. E.g. code 1103 on /api/v2/ gives UserDisabledException
     * whatever the status, while on /api/v1/ with status 404 it gives NotFoundException. If
     * reading code or description fails, a non-empty body becomes ServerException with code -1,
     * and an empty one gives null so the caller picks its fallback.
     */
    private fun parseFMPError(json: String, status: Int): FMPException? = try {
        log("parseFMPError(json = $json, status = $status)")

        val parser: Json.Builder by context.di.inject()
        val body = parser.from(json).toObject()

        val code: Int = body["code"].toInt()
        val message: String = body["description"]

        val specialException = when {
            url.contains("/api/v1/") -> if (code == 3053) UserDisabledException() else null
            url.contains("/api/v2/") -> if (code == 1103) UserDisabledException() else null
            else -> null
        } ?: getExceptionByHttpCode(status)
        specialException ?: ServerException(message, code, json)

    } catch (e: Exception) {
        if (json.isNotEmpty())
            ServerException(json, -1, json)
        else
            null
    }

    private fun getExceptionByHttpCode(code: Int): FMPException? = when (code) {
        401 -> UnauthorizedException()
        402 -> LicenseException()
        404 -> NotFoundException()
        else -> null
    }

    /**
     * retryCount counts retries, not attempts: with retryCount 2, tries 0, 1 and 2 pass, so up to
     * three attempts run.
     */
    private fun canTryAgain(tries: Int) = tries <= context.retryCount

    /**
     * Handed to the caller's process lambda; every property reads live from the connection on each
     * access.
     */
    private class Connection(private val huc: HttpURLConnection) : HTTP.Connection {
        override val headers: Map<String, List<String>>
            get() = huc.headerFields.mapKeys { it.key?.lowercase() ?: "null" }

        override val code: Int
            get() = huc.responseCode

        override val error: String
            get() = readError(huc)

        override val input: InputStream
            get() = huc.inputStream

        override val output: OutputStream
            get() = huc.outputStream

        /**
         * Requires checkCanContinue to accept the status and the error stream to yield no text.
         */
        fun isOK(): Boolean = HTTP.checkCanContinue(code) && error.isEmpty()

        private fun readError(huc: HttpURLConnection): String = try {
            // errorStream is null when there is no error body; InputStreamReader then throws
            // NullPointerException, which gives "".
            InputStreamReader(huc.errorStream).readText()
        } catch (e: Exception) {
            ""
        }
    }
}
