/*
 * Empty deprecated class under the old package; its message tells callers to re-import
 * ru.zallanix.fmp.FMPResponse.
 */
package ru.zallanix.fmp.model.fmp

@Deprecated(message = "Класс переехал в ru.zallanix.fmp.FMPResponse, добавьте импорт заново.")
class FMPResponse
