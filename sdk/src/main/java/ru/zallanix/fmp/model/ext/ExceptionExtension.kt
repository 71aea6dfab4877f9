package ru.zallanix.fmp.model.ext

import ru.zallanix.fmp.FMPResponse
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.FMPException
import ru.zallanix.fmp.exception.LicenseException
import ru.zallanix.fmp.exception.NotFoundException
import ru.zallanix.fmp.exception.ResponseException
import ru.zallanix.fmp.exception.UnauthorizedException
import ru.zallanix.fmp.exception.UnknownException

/**
 * Выбросить исключение как [FMPException].
 * <p>
 * Исключение из HTTP-ответа выбрасывается, если оно есть.
 *
 * @return null, если в HTTP-ответе нет исключения.
 */
fun Exception.except(): Nothing? = when (this) {
    is ResponseException -> response.exception?.let { throw it }
    is FMPException -> throw this
    else -> throw UnknownException(this)
}

/**
 * Преобразовать исключение в результат.
 *
 * @param result результат.
 * @return результат и ошибку.
 */
internal fun <T> Exception.exceptResult(result: T): FMPResult<T> = when (this) {
    is ResponseException -> exceptResult(result)
    is FMPException -> exceptResult(result)
    else -> UnknownException(this).exceptResult(result)
}

/**
 * Преобразовать исключение до результата FMP.
 *
 * @param result результат.
 * @return результат FMP.
 */
internal fun <T> FMPException.exceptResult(result: T) = FMPResult(false, result, null, this)

/**
 * Преобразовать исключение до результата FMP.
 *
 * @param result результат.
 * @return результат FMP.
 */
internal fun <T> ResponseException.exceptResult(result: T) = FMPResult(
    false, result, response.toFMPResponse(), when (response.status) {
                // A status-specific exception takes precedence over the one decoded from the
                // response; statuses other than 401, 402 and 404 fall back to the decoded
                // exception, which may be null.
                401 -> UnauthorizedException()
                // Status 402 is reported as a license failure rather than the decoded exception.
                402 -> LicenseException()
                // Status 404 yields NotFoundException even when the response also carries its own
                // exception.
                404 -> NotFoundException()
                else -> null
            } ?: response.exception
)
