/*
 * Sealed base for I/O errors, keeping cause, message and help text.
 */
package ru.zallanix.fmp.exception

sealed class IOException(
    override val cause: Throwable?,
    override val message: String,
    override val help: String
) : ClientException(message, cause)
