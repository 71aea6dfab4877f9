package ru.zallanix.fmp.exception

/**
 * Errors in the settings given to FMP.Builder.
 */
sealed class InitializationException(
    override val message: String,
    override val help: String,
    override val cause: Throwable? = null
) : ClientException(message = message, cause = cause)
