package ru.zallanix.fmp.exception

/**
 * Sealed; its subclasses report storage setup problems from FMP.Builder.storage().
 */
sealed class InitializationException(
    override val message: String,
    override val help: String,
    override val cause: Throwable? = null
) : ClientException(message = message, cause = cause)
