/*
 * Describes a single arbitrary HTTP call to a named server resource and performs it. The nested
 * Builder collects the method, body, resource, headers and path, and its build makes a request
 * object whose path starts with a slash. request sends the call through an HTTP builder taken from
 * the context's container, records analytics and wraps the outcome into an FMPResult. rebuild
 * copies the fields back into a builder so a changed copy can be made.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.mapper.FMPResponseMapper
import ru.zallanix.fmp.model.mapper.FMPWebResponseMapper

/**
 * ```
 * Произвольный http запрос
 * ```
 */
internal open class FMPWebV1(
    val context: FMPContext,
    override val method: FMPWeb.Method,
    override val data: ByteArray,
    override val path: String,
    override val resource: FMPResource,
    override val headers: Map<String, String>
) : FMPWeb {

    override fun toString(): String = "$method@$resource"

    override fun hashCode(): Int = toString().hashCode()

    /**
     * Equality checks the context identity, method and resource but ignores path, data and
     * headers. Two requests that differ only in path therefore count as equal, which agrees with
     * hashCode because both leave those fields out.
     */
    override fun equals(other: Any?): Boolean {
        return other is FMPWebV1 &&
                other.context === context &&
                other.method == method &&
                other.resource == resource
    }

    override fun request(): FMPResult<FMPWeb.Response> {
        return try {
            val analytics = Analytics(this, context, "request", emptyMap())

            // Unlike the status calls, this builder never turns off authorization and does not
            // call exceptOnError, so an HTTP error still reaches the result below instead of the
            // catch.
            val http: HTTP.Builder by context.di.inject()
            val response =
                http
                    .method(HTTP.Method.valueOf(method.name))
                    .headers(headers)
                    .data(data)
                    .address(context.address + V1.webRequest(resource.name, path))
                    .build()
                    .request()
            // A failed response is only logged here. Its exception travels on inside the returned
            // FMPResult, and status comes from isOK.
            if (response.exception != null) context.log.error("$this : request() : ${response.exception!!}")

            // Analytics takes the HTTP statistics before finale is called. If the call throws
            // earlier, the catch skips both steps.
            analytics.hadHttp(response.stats)
            analytics.finale()
            FMPResult(
                status = response.isOK,
                result = FMPWebResponseMapper.toWebResponse(response),
                exception = response.exception,
                response = FMPResponseMapper.toFmpResponse(response)
            )
        } catch (e: Exception) {
            context.log.error("$this : request() : $e")
            e.exceptResult(FMPWeb.Response())
        }
    }

    /**
     * newBuilder is called first so a subclass gets a builder of its own API version, and then all
     * five fields are copied into it.
     */
    override fun rebuild(): FMPWeb.Builder = newBuilder()
        .method(method)
        .data(data)
        .resource(resource)
        .headers(headers)
        .path(path)

    /** Построитель той же версии API, что и запрос. */
    protected open fun newBuilder(): Builder = Builder(context)

    /**
     * Билдер http запроса
     */
    internal open class Builder(open val context: FMPContext) : FMPWeb.Builder {
        // The resource stays null until it is set, and build refuses to proceed without it.
        var resource: FMPResource? = null
        // Defaults: GET, an empty path, no headers and an empty body.
        var method: FMPWeb.Method = FMPWeb.Method.GET
        var path: String = ""
        var headers: Map<String, String> = mapOf()
        var data: ByteArray = ByteArray(0)

        /**
         * ```
         * Метод
         * ```
         */
        override fun method(method: FMPWeb.Method): FMPWeb.Builder {
            this.method = method
            return this
        }

        /**
         * ```
         * Тело запроса
         * ```
         */
        override fun data(data: ByteArray): FMPWeb.Builder {
            this.data = data
            return this
        }

        /**
         * ```
         * Ресурс
         * ```
         */
        override fun resource(resource: FMPResource): FMPWeb.Builder {
            this.resource = resource
            return this
        }

        /**
         * ```
         * Http заголовки
         * ```
         */
        override fun headers(headers: Map<String, String>): FMPWeb.Builder {
            this.headers = headers
            return this
        }

        /**
         * ```
         * Путь запроса
         * ```
         */
        override fun path(path: String): FMPWeb.Builder {
            this.path = path
            return this
        }

        // For example, "items" becomes "/items", while "/items" and an empty string stay as they
        // are.
        protected fun String.withLeadingSlash() = if (isNotEmpty() && !startsWith('/')) "/$this" else this

        @Throws(StateException::class)
        override fun build(): FMPWeb {
            // StateException is thrown here, before any request object is created.
            if (resource == null) throw StateException("Ресурс не указан.")
            return FMPWebV1(context, method, data, path.withLeadingSlash(), resource!!, headers)
        }
    }
}
