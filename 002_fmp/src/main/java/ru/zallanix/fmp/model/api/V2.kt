package ru.zallanix.fmp.model.api

object V2 {
    private val api = "/api/v2"

    /**
     * Same shape as V1.webRequest, under /api/v2.
     */
    fun webRequest(resource : String, path : String)    = "$api/web/$resource${path}"

}
