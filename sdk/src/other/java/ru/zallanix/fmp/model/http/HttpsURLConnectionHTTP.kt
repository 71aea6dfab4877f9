/*
 * Sends one HTTPS request through HttpsURLConnection, retrying on failure, and can limit trust to
 * a single certificate file. Builder collects the address, method, body and headers, then merges
 * in the context's headers and a bearer token, and reads retry and certificate settings from
 * FMPContext. For each attempt, request() opens and sends a fresh connection, wraps it in
 * Connection and passes it to the caller's process lambda to read the body. It then judges the
 * status, waits after a failed attempt and builds an HTTP.Response from the last attempt. If an
 * attempt throws, the loop ends and the empty response is returned carrying the exception text.
 */
package ru.zallanix.fmp.model.http

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.fmp.FMPContext

/**
 * retryInterval is in seconds, and cert is a file path to one X.509 certificate that is used only
 * when certCheck is true.
 */
internal class HttpsURLConnectionHTTP private constructor(
    override val url: String,
    override val data: ByteArray,
    override val headers: Map<String, String>,
    override val method: HTTP.Method,
    private val retryCount: Int,
    private val retryInterval: Int,
    private val cert: String,
    private val certCheck: Boolean
) : HTTP {

    /**
     * Returned when no attempt runs (retryCount of zero or less), when an exception leaves the
     * loop, or when building a response fails; its code of -1 means no status was obtained.
     */
    private val emptyResponse = HTTP.Response(url, -1, method, data, headers, ByteArray(0), toString())

    override fun request(process: (connection: HTTP.Connection) -> ByteArray): HTTP.Response {
        try {
            Util.log(this, "request()")
            var response = emptyResponse
            var requestIsOK = false
            var retry = 0
            // The check compares the value before retry++ increments it, so at most retryCount
            // attempts run; for example, retryCount 3 runs with retry 0, 1 and 2 and stops early
            // at the first OK status.
            while (!requestIsOK && retry++ < retryCount) {
                prepareRequest().also { request ->
                    val connection = Connection(request)
                    process(connection).also {
                        // The status is judged only after process has used the connection.
                        requestIsOK = connection.isOK()
                        if (!requestIsOK) {
                            // This blocks the calling thread even after the last failed attempt;
                            // for example, retryInterval 5 gives 5000 ms.
                            runBlocking {
                                delay(retryInterval * 1000L)
                            }
                        }
                        // Each attempt overwrites response, so the returned value comes from the
                        // last attempt, whether or not it was OK.
                        response = prepareResponse(request, it)
                    }
                }
            }
            return response
        } catch (exception: Exception) {
            Util.log(this, "request()", exception)
            // The text is stored on this object's single emptyResponse instance, so it remains on
            // any later return of that instance.
            emptyResponse.error = exception.toString()
            return emptyResponse
        }
    }

    private fun prepareRequest(): HttpsURLConnection {
        Util.log(this, "prepareConnection()")
        return (URL(url).openConnection() as HttpsURLConnection).also { result ->
            if (certCheck) {
                // Only when checking is on and a path is given does the connection replace its
                // socket factory with one that trusts exactly the certificate in that file.
                if (cert.isNotEmpty()) {
                    val file = File(cert)
                    // Load CAs from an InputStream
                    val cf = CertificateFactory.getInstance("X.509")
                    val caInput: InputStream = FileInputStream(file)
                    val ca: X509Certificate = cf.generateCertificate(caInput) as X509Certificate

// Create a KeyStore containing our trusted CAs
                    val keyStoreType = KeyStore.getDefaultType()
                    val keyStore = KeyStore.getInstance(keyStoreType).apply {
                        // load(null, null) initialises an empty store, which has to happen before
                        // any entry can be set.
                        load(null, null)
                        setCertificateEntry("FMP", ca)
                    }

// Create a TrustManager that trusts the CAs in our KeyStore
                    val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
                    val tmf = TrustManagerFactory.getInstance(tmfAlgorithm).apply {
                        init(keyStore)
                    }

// Create an SSLContext that uses our TrustManager
                    val context = SSLContext.getInstance("TLS").apply {
                        init(null, tmf.trustManagers, null)
                    }

                    result.sslSocketFactory = context.socketFactory

                }
            }
            // With checking against the configured certificate disabled, the default factory
            // checks the system's trusted certificates
            result.requestMethod = method.name
            result.doInput = true
            // Output is enabled only for POST and PUT; with any other method, a non-empty body
            // makes writeData fail, and that failure is only logged.
            result.doOutput = method == HTTP.Method.POST || method == HTTP.Method.PUT
            // Headers have to be applied before connect(), because HttpsURLConnection rejects
            // request properties once it is connected.
            applyHeaders(result, headers)
            result.connect()
            // The body is sent here, before process receives the connection.
            writeData(result, data)
        }
    }

    private fun prepareResponse(
        connection: HttpsURLConnection,
        result: ByteArray
    ): HTTP.Response {
        try {
            Util.log(connection, "prepareResponse(result.size = ${result.size})")
            // The error text is read before the connection is closed.
            return HTTP.Response(
                url, connection.responseCode, method, data, headers, result, readError(connection)
            ).also { connection.disconnect() }
        } catch (exception: Exception) {
            Util.log(connection, "prepareResponse(result.size = ${result.size})", exception)
            // A failure at this point yields the empty response without any error text.
            return emptyResponse
        }
    }

    private fun applyHeaders(connection: HttpsURLConnection, headers: Map<String, String>) {
        try {
            Util.log(connection, "applyHeaders(headers.size = ${headers.size})")
            headers.forEach {
                connection.setRequestProperty(it.key, it.value)
            }
        } catch (exception: Exception) {
            Util.log(connection, "applyHeaders(headers.size = ${headers.size})", exception)
        }
    }

    private fun writeData(connection: HttpsURLConnection, data: ByteArray) {
        try {
            Util.log(connection, "writeData(data.size = ${data.size})")
            if (data.isNotEmpty()) {
                connection.outputStream.write(data)
            }
        } catch (exception: Exception) {
            Util.log(connection, "writeData(data.size = ${data.size})", exception)
        }
    }

    private fun readError(connection: HttpsURLConnection): String {
        return try {
            Util.log(connection, "readError()")
            // errorStream is null when the server reported no error, and the resulting exception
            // is caught, so a successful reply gives an empty string.
            InputStreamReader(connection.errorStream).readText()
        } catch (exception: Exception) {
            Util.log(connection, "readError()", exception)
            ""
        }
    }

    /**
     * Exposes the open connection to the caller's lambda; each property reads the live connection
     * every time it is accessed rather than holding a stored value.
     */
    private class Connection(private val huc: HttpsURLConnection) : HTTP.Connection {

        override val headers: Map<String, List<String>>
            get () {
                return huc.headerFields
            }

        override val code: Int
            get() = huc.responseCode
        override val error: String
            get() = readError(huc)
        override val input: InputStream
            get() = huc.inputStream
        override val output: OutputStream
            get() = huc.outputStream

        private fun readError(connection: HttpsURLConnection): String {
            return try {
                // Only non-2xx codes read the error stream; for example, 200 / 100 = 2 gives an
                // empty string, while 404 / 100 = 4 reads the error text.
                if (connection.responseCode / 100 != 2) InputStreamReader(connection.errorStream).readText() else ""
            } catch (exception: Exception) {
                Util.log(connection, "readError()", exception)
                ""
            }
        }

        /**
         * Codes in the 1xx, 2xx and 3xx classes count as OK; for example, 302 gives 3 and passes,
         * while 500 gives 5, fails and leads to a retry.
         */
        fun isOK() = SUCCESS_CODES_FIRST_DIGIT.contains(firstDigit(code))

        /**
         * Divides by ten until one digit remains, e.g. 404 → 40 → 4; because of abs, -1 yields 1.
         */
        private fun firstDigit(digit: Int): Int {
            var result = abs(digit)
            while (result > 9) result /= 10
            return result
        }

        companion object {
            private val SUCCESS_CODES_FIRST_DIGIT = listOf(1, 2, 3)
        }
    }

    class Builder(private val context: FMPContext) : HTTP.Builder {
        private var url: String? = null
        private var method = HTTP.Method.GET
        private var data = ByteArray(0)
        private var headers = mapOf<String, String>()
        private var authorization = true
        override fun address(address: String): Builder {
            this.url = address
            return this
        }

        override fun method(method: HTTP.Method): HTTP.Builder {
            this.method = method
            return this
        }

        override fun data(data: ByteArray): Builder {
            this.data = data
            return this
        }

        override fun headers(headers: Map<String, String>): Builder {
            this.headers = headers
            return this
        }

        override fun authorization(state: Boolean): HTTP.Builder {
            this.authorization = state
            return this
        }

        override fun build(): HTTP {
            mergeHeaders()
            // If no address was set, error() throws IllegalStateException; the retry and
            // certificate settings are read from the context at this moment.
            return HttpsURLConnectionHTTP(
                url ?: error("URL не указан"),
                data,
                headers,
                method,
                context.retryCount,
                context.retryInterval,
                context.cert,
                context.certCheck
            )
        }

        private fun mergeHeaders() {
            val headersMerged = mutableMapOf<String, String>().apply {
                putAll(context.headers)
                // The bearer header is added only when authorization is on, a user exists and that
                // user's auth check reports success; a null user or a null result counts as false.
                if (authorization && (context.user?.checkAuth()?.result ?: false)) {
                    this["Authorization"] = "Bearer ${context.user?.token}"
                }
            }
            // Map plus lets the right-hand map win on duplicate keys, so context headers and the
            // token replace any caller header with the same name.
            headers += headersMerged
        }

    }

}
