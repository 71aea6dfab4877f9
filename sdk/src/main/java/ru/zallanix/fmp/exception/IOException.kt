package ru.zallanix.fmp.exception

/**
 * Sealed, so only subclasses in this package and module, like NetworkIOException, extend it.
 */
sealed class IOException(
    override val cause: Throwable?,
    override val message: String,
    override val help: String
) : ClientException(message, cause)
