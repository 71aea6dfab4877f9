/*
 * Holds HTTP header names and media-type values as compile-time string constants shared by
 * callers.
 */
package ru.zallanix.fmp.model.http

object Header {

    const val CONTENT_TYPE = "Content-Type"
    const val ACCEPT = "Accept"
    const val AUTHORIZATION = "Authorization"
    const val CONTENT_DISPOSITION = "Content-Disposition"
    const val CONTENT_LENGTH = "Content-Length"

    /**
     * These are media-type values, not header names like the constants above.
     */
    const val APPLICATION_JSON = "application/json"
    const val APPLICATION_XTABLESTREAM = "application/x-tablestream"

}
