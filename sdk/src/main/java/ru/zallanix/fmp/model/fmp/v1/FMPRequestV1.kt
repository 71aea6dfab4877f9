/*
 * Builds deprecated request objects for the web API and sends them over HTTP. The Builder collects
 * the fields, and build() fills in defaults and checks that a resource is set. request() gets an
 * HTTP builder from the context's DI container and sends to the context address plus the V1 web
 * path. It wraps the reply in an FMPRequest.Response inside an FMPResult, and rebuild() copies the
 * fields back into a new Builder.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPRequest
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.toFMPResponse
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP

/**
 * FMP запрос по собственному API.
 */
@Deprecated("Переименовано на FMPWeb. К удалению на следующий релиз", ReplaceWith("web"))
class FMPRequestV1 private constructor(

    internal val context: FMPContext,

    override val method: FMPRequest.Method,

    override val data: ByteArray,

    override val path: String,

    override val resource: FMPResource,

    override val headers: Map<String, String>,

    ) : FMPRequest {

    /**
     * Для логов и проверки на равенство.
     */
    override fun toString(): String {
        // Path, data and headers are left out, so requests that differ only in those fields print
        // the same.
        return "$method@$resource"
    }

    /**
     * Context and method are compared by reference and resource by equals, while path, data and
     * headers are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return (other is FMPRequestV1
                && other.context === context
                && other.method === method
                && other.resource == resource)
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun request(): FMPResult<FMPRequest.Response> {
        return try {
            context.log.info("$this : request()")
            // Resolved from context.di on every call to request().
            val http: HTTP.Builder by context.di.inject()
            // The method is mapped by enum name, so a missing HTTP.Method constant throws
            // IllegalArgumentException, which the catch below handles.
            val response: HTTP.Response = http
                .method(HTTP.Method.valueOf(method.name))
                .headers(headers)
                .data(data)
                .address("${context.address}${V1.webRequest(resource.name, path)}")
                .build().request()

            val result = FMPRequest.Response(
                FMPRequest.Request(
                    response.request.url,
                    FMPRequest.Method.valueOf(response.request.method.name),
                    response.request.data,
                    response.request.headers
                ),
                response.status,
                response.data,
                response.headers,
                response.exception
            )
            // A transport exception is only logged, and the result is still returned with
            // response.isOK as its flag.
            response.exception?.let {
                context.log.error("$this : request() : $it")
            }
            FMPResult(response.isOK, result, response.toFMPResponse(), response.exception)
        } catch (e: Exception) {
            context.log.error("$this : request() : $e")
            // Any thrown exception is turned into a result holding an empty Response instead of
            // being rethrown.
            e.exceptResult(FMPRequest.Response())
        }
    }

    override fun rebuild(): FMPRequest.Builder {
        // The stored path is already normalized, and normalizing it again in build() leaves it
        // unchanged.
        return Builder(context).method(method).data(data).resource(resource).headers(headers).path(path)
    }

    class Builder(val context: FMPContext) : FMPRequest.Builder {

        internal var method: FMPRequest.Method? = null
        internal var data: ByteArray = ByteArray(0)
        internal var path: String = ""
        internal var resource: FMPResource? = null
        internal var headers: Map<String, String> = mapOf()

        override fun method(method: FMPRequest.Method) = apply { this.method = method }
        override fun data(data: ByteArray) = apply { this.data = data }
        override fun resource(resource: FMPResource) = apply { this.resource = resource }
        override fun headers(headers: Map<String, String>) = apply { this.headers = headers }
        override fun path(path: String) = apply { this.path = path }

        /**
         * Path "users" becomes "/users", while "" and "/users" stay as they are. A null method
         * becomes GET, and a null resource throws StateException.
         */
        override fun build(): FMPRequest {
            return FMPRequestV1(
                context = context,
                method = method ?: FMPRequest.Method.GET,
                data = data,
                // Непустой путь всегда начинается с '/'
                path = if (path.isNotEmpty() && !path.startsWith("/")) "/$path" else path,
                resource = resource ?: throw StateException("Ресурс не указан."),
                headers = headers
            )
        }
    }
}
