package ru.zallanix.fmp.model.analytics

/**
 * Хранилище событий аналитики.
 */
interface AnalyticsStorage {
    /**
     * Хранение.
     * @param string Текст для хранения в виде NDJSON.
     */
    fun store(string: String)
}
