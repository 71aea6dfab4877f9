/*
 * Lets subclasses wrap an exception's text, false and a default into an FMPResult.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPObject
import ru.zallanix.fmp.model.fmp.FMPResult

abstract class FMPObjectV1 : FMPObject {

    fun <T : Any> Exception.exceptResult(default: T): FMPResult<T> = FMPResult(toString(), false, default)

}
