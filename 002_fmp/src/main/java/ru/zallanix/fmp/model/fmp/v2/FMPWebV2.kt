package ru.zallanix.fmp.model.fmp.v2

import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.exception.ResponseException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.api.V2
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.toFMPResponse
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.fmp.v1.FMPWebV1
import ru.zallanix.fmp.model.http.HTTP

class FMPWebV2(
    override val context: FMPContext,
    override val method: FMPWeb.Method,
    override val data: ByteArray,
    override val path: String,
    override val resource: FMPResource,
    override val headers: Map<String, String>
) : FMPWebV1(context, method, data, path, resource, headers) {

    override fun request(): FMPResult<FMPWeb.Response> = try {
        context.log.info("$this : request()")

        val http by context.di.inject<HTTP.Builder>()

        // Method names are mapped by name, so every FMPWeb.Method must have an HTTP.Method
        // constant of the same name or valueOf throws and the catch below turns it into a failed
        // result.
        val connection = http
            .method(HTTP.Method.valueOf(method.name))
            .headers(headers)
            .data(data)
            .address("${context.address}${V2.webRequest(resource.name, path)}")
            .build()
            .request().exceptOnError()

        connection.exception?.let { context.log.error("$this : request() : $it") }

        // Success needs both a continue-class status and no exception on the connection.
        FMPResult(
            connection.isOK,
            connection.toWebResponse(),
            connection.toFMPResponse(),
            connection.exception
        )

    } catch (e: ResponseException) {
        // Server without the V2 web API: fall back to the V1 request
        if (e.response.status == 404) super.request()
        else e.exceptResult(e.response.toWebResponse())
    } catch (e: Exception) {
        context.log.error("$this : request() : $e")
        e.exceptResult(FMPWeb.Response())
    }

    /**
     * Rebuilds the request from what the HTTP layer actually sent, so the result shows the final
     * URL and headers rather than the builder's inputs.
     */
    private fun HTTP.Response.toWebResponse(): FMPWeb.Response {
        val request = FMPWeb.Request(
            url = request.url,
            method = FMPWeb.Method.valueOf(request.method.name),
            data = request.data,
            headers = request.headers
        )
        return FMPWeb.Response(
            request = request,
            status = status,
            data = data,
            headers = headers,
            exception = exception
        )
    }

    class Builder(override val context: FMPContext) : FMPWebV1.Builder(context) {

        override fun build(): FMPWeb {
            // The resource name is part of the V2 URL, so building without one fails at once
            // instead of at request time.
            val resource = resource ?: throw StateException("Ресурс не указан.")
            // Adds a leading slash so "items" and "/items" produce the same address; an empty path
            // stays empty.
            val path = if (path.isNotEmpty() && !path.startsWith('/')) "/$path" else path
            return FMPWebV2(
                context = context,
                method = method,
                data = data,
                path = path,
                resource = resource,
                headers = headers
            )
        }
    }
}
