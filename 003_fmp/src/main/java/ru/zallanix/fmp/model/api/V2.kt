package ru.zallanix.fmp.model.api

/**
 * websapi.
 */
object V2 {
    /**
     * Базовый путь.
     */
    private const val API = "/api/v2"

    /**
     * @param path Путь ресурса.
     * @param resource Операция с ресурсом.
     * @return URI
     */
    fun webRequest(resource: String, path: String): String {
        // No separator is added: path must start with "/" itself, e.g. ("data", "/x") gives
        // "/api/v2/web/data/x".
        return "${API}/web/${resource}${path}"
    }
}
