package ru.zallanix.fmp.model.http

import android.annotation.SuppressLint

import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import ru.zallanix.fmp.exception.FMPException
import ru.zallanix.fmp.exception.IOException
import ru.zallanix.fmp.exception.NetworkIOException
import ru.zallanix.fmp.exception.ServerException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.exception.UnknownException
import ru.zallanix.fmp.model.Util.log
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.serialization.Json

/**
 * [HTTP], реализованный на базе java.net.HttpURLConnection.
 */
class HttpURLConnectionHTTP private constructor(
    private val context: FMPContext,
    private val authorization: Boolean,
    override val url: String,
    override val data: ByteArray,
    override val method: HTTP.Method,
    override val headers: Map<String, String>
) : HTTP {

    private val request: HTTP.Request get() = HTTP.Request(url, method, data, mergedHeaders)
    private var mergedHeaders: Map<String, String> = mapOf()

    /**
     * Конкретная реализация [HTTP.request].
     * - устанавливает соединение по [url];
     * - пишет в [HTTP.Connection.output] [data];
     * - делегирует обработку [process];
     */
    override fun request(process: (HTTP.Connection) -> ByteArray): HTTP.Response {
        try {
            log("request()")
            var tries = 0
            var rsp: HTTP.Response? = null
            var err: FMPException? = null
            var complete = false
            while (!complete && canTryAgain(tries)) {
                tries++
                err = null
                try {
                    if (authorization) {
                        context.user.auth()
                    }
                    mergeHeaders()
                    val req = prepareRequest()
                    val c = Connection(req)
                    val ro = try {
                        process(c)
                    } catch (fmp: FMPException) {
                        err = fmp
                        ByteArray(0)
                    } catch (io: Exception) {
                        err = parseFMPError(c.error) ?: NetworkIOException(io)
                        ByteArray(0)
                    }
                    if (err is NetworkIOException && canTryAgain(tries)) {
                        runBlocking {
                            delay(context.retryInterval.toLong() * 1000L)
                        }
                    } else {
                        complete = true
                    }
                    rsp = req.prepareResponse(ro, err)
                } catch (fmp: Exception) {
                    err = NetworkIOException(fmp)
                    if (canTryAgain(tries)) {
                        runBlocking {
                            delay(context.retryInterval.toLong() * 1000L)
                        }
                    }
                }
            }
            return rsp ?: throw (err ?: UnknownException(null, "tries = $tries"))
        } catch (fmp: FMPException) {
            log("request(), e")
            return emptyResponse(fmp)
        } catch (e: Exception) {
            log("request()", e)
            return emptyResponse(UnknownException(e))
        }
    }

    private fun emptyResponse(exception: FMPException? = null): HTTP.Response =
        HTTP.Response(request, -1, byteArrayOf(), mapOf(), exception)

    private fun parseFMPError(json: String): FMPException? {
        return try {
            log("parseFMPError(json = $json)")
            val parser: Json.Builder by context.di.inject()
            val parsed = parser.from(json).toObject()
            val code = parsed.get("code").toInt()
            val desc = parsed.get("description")
            ServerException(desc, code, json)
        } catch (e: Exception) {
            if (json.isNotEmpty()) {
                ServerException(json, -1, json)
            } else {
                null
            }
        }
    }

    private fun canTryAgain(tries: Int): Boolean =
        tries <= context.retryCount

    private fun mergeHeaders() {
        val merge = mutableMapOf<String, String>()
        merge.putAll(context.headers)
        if (authorization) {
            val token = context.user.token
            if (token.isNotEmpty()) {
                merge["Authorization"] = "Bearer $token"
            }
        }
        mergedHeaders = headers + merge
    }

    private fun prepareRequest(): HttpURLConnection {
        try {
            log("prepareConnection()")
            val huc = URL(url).openConnection() as HttpURLConnection
            if (huc is HttpsURLConnection) {
                if (context.certCheck) {
                    context.cert?.let { keystoreStream ->
                        val certificate =
                            CertificateFactory.getInstance("X.509")
                                .generateCertificate(keystoreStream.inputStream()) as X509Certificate

                        val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
                        keystore.load(null, null)
                        keystore.setCertificateEntry("FMP", certificate)

                        val tm = TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                            .apply { init(keystore) }
                        val context = SSLContext.getInstance("TLS").apply {
                            init(null, tm.trustManagers, null)
                        }
                        huc.sslSocketFactory = context.socketFactory
                    }
                } else {
                    // Create a trust manager that does not validate certificate chains
                    val trustAllCerts = arrayOf<TrustManager>(
                        @SuppressLint("CustomX509TrustManager")
                        object : X509TrustManager {
                            @SuppressLint("TrustAllX509TrustManager")
                            override fun checkServerTrusted(
                                chain: Array<out X509Certificate>?,
                                authType: String?
                            ) {
                            }

                            @SuppressLint("TrustAllX509TrustManager")
                            override fun checkClientTrusted(
                                chain: Array<out X509Certificate>?,
                                authType: String?
                            ) {
                            }

                            override fun getAcceptedIssuers(): Array<X509Certificate> {
                                return arrayOf()
                            }
                        }
                    )
                    val sc = SSLContext.getInstance("TLS")
                    sc.init(null, trustAllCerts, null)
                    huc.sslSocketFactory = sc.socketFactory
                }
            }
            huc.connectTimeout = context.requestTimeout * 1000
            huc.readTimeout = context.requestTimeout * 1000
            huc.requestMethod = method.name
            huc.doInput = true
            huc.doOutput = when (method) {
                HTTP.Method.POST, HTTP.Method.PUT -> true
                else -> false
            }
            huc.applyHeaders(mergedHeaders)
            huc.connect()
            huc.writeData(data)
            return huc
        } catch (e: IOException) {
            context.log.error("${this} : prepareRequest() : $e")
            throw NetworkIOException(e)
        }
    }

    private fun HttpURLConnection.prepareResponse(
        result: ByteArray,
        exception: FMPException? = null
    ): HTTP.Response {
        try {
            log("prepareResponse(result.size = ${result.size})")
            this.disconnect()
            return HTTP.Response(
                request = request,
                code = this.responseCode,
                result = result,
                headers = this.headerFields.entries
                    .associate { it.key to (it.value.firstOrNull() ?: "") },
                exception = exception
            )
        } catch (e: Exception) {
            log("prepareResponse(result.size = ${result.size})", e)
            return emptyResponse(UnknownException(e))
        }
    }

    private fun HttpURLConnection.applyHeaders(headers: Map<String, String>) {
        try {
            log("applyHeaders(headers.size = ${headers.size})")
            headers.forEach { (k: String, v: String) ->
                this.setRequestProperty(k, v)
            }
        } catch (e: Exception) {
            log("applyHeaders(headers.size = ${headers.size})", e)
        }
    }

    private fun HttpURLConnection.writeData(data: ByteArray) {
        try {
            log("writeData(data.size = ${data.size})")
            if (data.isNotEmpty()) {
                this.outputStream.write(data)
            }
        } catch (e: IOException) {
            log("writeData(data.size = ${data.size})", e)
            throw NetworkIOException(e)
        } catch (e: Exception) {
            log("writeData(data.size = ${data.size})", e)
            throw UnknownException(e)
        }
    }

    class Builder(private val context: FMPContext) : HTTP.Builder {

        private var url: String? = null
        private var method: HTTP.Method = HTTP.Method.GET
        private var data: ByteArray = byteArrayOf()
        private var headers: Map<String, String> = mapOf()
        private var authorization = true

        override fun address(address: String): HttpURLConnectionHTTP.Builder {
            this.url = address
            return this
        }

        override fun method(method: HTTP.Method): HTTP.Builder {
            this.method = method
            return this
        }

        override fun data(data: ByteArray): HttpURLConnectionHTTP.Builder {
            this.data = data
            return this
        }

        override fun headers(headers: Map<String, String>): HttpURLConnectionHTTP.Builder {
            this.headers = headers
            return this
        }

        override fun authorization(authorization: Boolean): HTTP.Builder {
            this.authorization = authorization
            return this
        }

        override fun build(): HTTP {
            val url = this.url ?: throw StateException("URL не указан.")
            return HttpURLConnectionHTTP(
                this.context,
                this.authorization,
                url,
                this.data,
                this.method,
                this.headers
            )
        }
    }

    /**
     * Реализация соединения для [HttpURLConnectionHTTP].
     * - предоставляет сырые входной и выходной потоки;
     * - предоставляет заголовки соединения;
     */
    private class Connection(private val huc: HttpURLConnection) : HTTP.Connection {

        fun isOK(): Boolean =
            checkCanContinue(code) && error.isEmpty()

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

        private fun readError(connection: HttpURLConnection): String =
            try {
                InputStreamReader(connection.errorStream).readText()
            } catch (e: Exception) {
                ""
            }
    }

}
