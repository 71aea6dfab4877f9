/*
 * Sealed base for client-side errors, passing the message and cause up to FMPException.
 */
package ru.zallanix.fmp.exception

sealed class ClientException(
    override val message: String,
    override val cause: Throwable?
) : FMPException(message, cause)
