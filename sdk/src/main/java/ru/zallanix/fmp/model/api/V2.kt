/*
 * Builds "/api/v2" path strings for web requests and analytics logs.
 */
package ru.zallanix.fmp.model.api

private const val API = "/api"
private const val APIv2 = "${API}/v2"

object V2 {
    fun webRequest(resource: String, path: String) = "${APIv2}/web/$resource$path"
    fun logAnalytics() = "${APIv2}/logs/analytics/"
}
