/*
 * Sealed base for authorization errors: a client error that also carries help text.
 */
package ru.zallanix.fmp.exception

sealed class AuthException(
    override val message: String,
    override val help: String,
    override val cause: Throwable? = null
) : ClientException(message, cause)
