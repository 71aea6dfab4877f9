package ru.zallanix.fmp.exception

/**
 * Being sealed, every subclass must live in this package and module.
 */
sealed class AuthException(
    override val message: String,
    override val help: String,
    override val cause: Throwable? = null
) : ClientException(message, cause)
