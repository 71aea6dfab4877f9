package ru.zallanix.fmp.model.ext

import ru.zallanix.fmp.FMPResponse
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.ResponseException
import ru.zallanix.fmp.model.http.HTTP

/**
 * Преобразовать HTTP-ответ к исключению, если в нём закодировано исключение.
 *
 * @return HTTP-ответ.
 */
fun HTTP.Response.exceptOnError(): HTTP.Response = if (this.exception != null)
    // Only a non-null decoded exception throws; the error status alone never does.
    throw ResponseException(this)
else
    this

/**
 * Keeps the request alongside the response so a result can show what was sent.
 */
internal fun HTTP.Request.toRequestInfo() =
    FMPResponse.RequestInfo(url, method.name, data, headers)

/**
 * Преобразовать HTTP-ответ до FMP-ответа.
 *
 * @return FMP-ответ.
 */
internal fun HTTP.Response.toFMPResponse() = FMPResponse(
    request.toRequestInfo(), status, headers, data, exception,
    stats = with(stats) {
        FMPResponse.Stats(connectionTime, downloadSize, downloadTime, responseTime, uploadSize, uploadTime)
    }
)

/**
 * Преобразовать HTTP-ответ до результата FMP.
 *
 * @param result результат.
 * @return результат FMP.
 */
internal fun <T> HTTP.Response.toFmpResult(result: T) =
    FMPResult(this.isOK, result, this.toFMPResponse(), this.exception)

/**
 * The result value is the success flag itself, so callers get true only when the response is OK.
 */
internal fun HTTP.Response.toFmpResult() =
    this.toFmpResult(this.isOK)
