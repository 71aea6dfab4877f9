/*
 * Declares key material readable both as raw bytes and as a string.
 */
package ru.zallanix.fmp.model.encryption

interface Key {

    val bytes: ByteArray

    val string: String

}
