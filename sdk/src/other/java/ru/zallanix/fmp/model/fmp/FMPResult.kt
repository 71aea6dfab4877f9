/*
 * Empty deprecated generic class under the old package; its message points callers to
 * ru.zallanix.fmp.FMPResult instead.
 */
package ru.zallanix.fmp.model.fmp

@Deprecated(message = "Класс переехал в ru.zallanix.fmp.FMPResult, добавьте импорт заново.")
class FMPResult<T> {}
