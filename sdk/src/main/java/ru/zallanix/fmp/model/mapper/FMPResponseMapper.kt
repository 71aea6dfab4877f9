/*
 * Converts an HTTP response to the public FMPResponse and back; the two named functions are plain
 * aliases of map and unmap.
 */
package ru.zallanix.fmp.model.mapper

import ru.zallanix.fmp.FMPResponse
import ru.zallanix.fmp.model.ext.toFMPResponse
import ru.zallanix.fmp.model.http.HTTP

/**
 * HTTP-ответ и FMP-ответ друг в друга.
 */
internal object FMPResponseMapper : Mapper<HTTP.Response, FMPResponse> {

    override fun map(input: HTTP.Response): FMPResponse = input.toFMPResponse()

    /**
     * The method string goes through HTTP.Method.valueOf, which throws IllegalArgumentException
     * when it names no constant.
     */
    override fun unmap(input: FMPResponse): HTTP.Response = HTTP.Response(
        request = with(input.request) { HTTP.Request(url, HTTP.Method.valueOf(method), data, headers) },
        status = input.status,
        data = input.data,
        headers = input.headers,
        exception = input.exception,
        stats = toHttpStats(input.stats)
    )

    fun toFmpResponse(response: HTTP.Response): FMPResponse = map(response)

    fun toHttpResponse(response: FMPResponse): HTTP.Response = unmap(response)

    fun toHttpStats(stats: FMPResponse.Stats): HTTP.Stats = with(stats) {
        // Six stats fields are copied by position, so their order must match the constructor's.
        HTTP.Stats(connectionTime, downloadSize, downloadTime, responseTime, uploadSize, uploadTime)
    }
}
