/*
 * Sealed base for database errors: a client error that carries help text and a cause.
 */
package ru.zallanix.fmp.exception

sealed class DatabaseException(
    override val message: String,
    override val help: String,
    override val cause: Throwable?
) : ClientException(message, cause)
