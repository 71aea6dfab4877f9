/*
 * Turns an HTTP response into a web response, copying request, status, data, headers, exception
 * and stats field by field.
 */
package ru.zallanix.fmp.model.mapper

import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.model.http.HTTP

/**
 * HTTP-ответ в ответ веб-запроса.
 */
internal object FMPWebResponseMapper {

    fun toWebResponse(response: HTTP.Response): FMPWeb.Response = with(response) {
        // The method crosses enums by name, so each HTTP.Method used needs an FMPWeb.Method of the
        // same name, or valueOf throws.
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
            exception = exception,
            stats = with(stats) {
                FMPWeb.Stats(connectionTime, downloadSize, downloadTime, responseTime, uploadSize, uploadTime)
            }
        )
    }
}
