package ru.zallanix.fmp.exception

import ru.zallanix.fmp.model.http.HTTP

/**
 * Исключение, позволеляющее получить информацию об ответе сервера.
 * @param[response] HTTP ответ, полученный от сервера.
 */
class FMPResponseException(
    val response: HTTP.Response,
) : Exception()
