/*
 * Defines a reversible byte-to-text codec that is configured through a Builder, which picks a Mode
 * before build.
 */
package ru.zallanix.fmp.model.serialization

interface Encode {

    fun encode(data: ByteArray): String

    fun decode(data: String): ByteArray

    sealed interface Mode {

        object Default: Mode

        data class UrlSafe(val padding: Boolean = true) : Mode
    }

    interface Builder {

        fun mode(mode: Mode): Builder

        fun build(): Encode
    }
}
