/*
 * Implements Hash with the JDK MessageDigest, rendering each digest as lowercase hexadecimal text.
 */
package ru.zallanix.fmp.model.encryption

import java.security.MessageDigest

class MessageDigestHash : Hash {

    override fun md5sum(data: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5").digest(data)
        return toHEX(digest)
    }

    override fun sha1sum(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(data)
        return toHEX(digest)
    }

    /**
     * Each byte becomes two lowercase hex digits, so MD5 yields 32 characters and SHA-1 yields 40.
     */
    private fun toHEX(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }

}
