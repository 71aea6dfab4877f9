package ru.zallanix.fmp.model.ext

import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.FMPException
import ru.zallanix.fmp.exception.ResponseException
import ru.zallanix.fmp.exception.UnknownException
import ru.zallanix.fmp.model.mapper.FMPResponseMapper

/**
 * Convert exception to FMPException and throw it.
 * If a ResponseException carries no FMPException - nothing is thrown
 * @throws FMPException on error
 * @return null if nothing is thrown
 */
fun Exception.except(): Nothing? {
    if (this is ResponseException) {
        // Only an FMPException carried by the response is rethrown; a response without one returns
        // null, so callers must handle a null result.
        response.exception?.apply {
            throw this
        }
        return null
    } else if (this is FMPException) {
        throw this
    } else {
        throw UnknownException(this)
    }
}

/**
 * Convert exception to FMPResult
 */
fun <T> Exception.exceptResult(result: T): FMPResult<T> {
    // The smart cast picks the specific overloads below, so these branches do not recurse into
    // this function.
    return when (this) {
        is ResponseException -> exceptResult(result)
        is FMPException -> exceptResult(result)
        else -> UnknownException(this).exceptResult(result)
    }
}

fun <T> FMPException.exceptResult(result: T): FMPResult<T> {
    return FMPResult(false, result, null, this)
}

fun <T> ResponseException.exceptResult(result: T): FMPResult<T> {
    // Keeps the mapped server response as the error, and exception may be null.
    return FMPResult(
        success = false,
        result = result,
        error = FMPResponseMapper.toFmpResponse(response),
        exception = response.exception
    )
}
