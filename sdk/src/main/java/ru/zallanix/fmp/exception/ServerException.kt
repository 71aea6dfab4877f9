/*
 * Server-reported error that keeps its numeric code and raw string, with empty help.
 */
package ru.zallanix.fmp.exception

class ServerException internal constructor(
    override val message: String,
    val code: Int,
    val raw: String
) : FMPException(message, null) {
    override val help: String = ""
}
