/*
 * Reads the code of a ServerException held by a result, otherwise -1.
 */
package ru.zallanix.fmp.model.ext

import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.ServerException

fun FMPResult<*>.serverErrorCode(): Int = (exception as? ServerException)?.code ?: -1
