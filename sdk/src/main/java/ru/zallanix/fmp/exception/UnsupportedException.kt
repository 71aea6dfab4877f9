/*
 * Client error for functionality that the server or client lacks, built from a caller-supplied
 * message and no cause.
 */
package ru.zallanix.fmp.exception

// The server or client does not support the requested functionality.
class UnsupportedException internal constructor(override val message: String):
    ClientException(message, null) {
    /**
     * The fixed help text says the feature may already be on the public roadmap, that small
     * changes may be unlisted, and that support can be contacted.
     */
    override val help: String = """
      Возможно, что функционал уже запланирован и указан в публичной дорожной карте.
      Небольшие изменения могут быть не указаны, но так или иначе будут реализованы.
      В случае, если имеется большая потребность в функционале, просьба связаться с технической поддержкой: портал https://support.vendor.example/ (для зарегистрированных пользователей) или почта mailto:support@vendor.example.
    """.trimIndent()
}
