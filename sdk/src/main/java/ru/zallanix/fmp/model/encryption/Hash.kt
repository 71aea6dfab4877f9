/*
 * Declares hashing of a byte array into SHA-1 or MD5 text.
 */
package ru.zallanix.fmp.model.encryption

interface Hash {

    fun sha1sum(data: ByteArray): String

    fun md5sum(data: ByteArray): String

}
