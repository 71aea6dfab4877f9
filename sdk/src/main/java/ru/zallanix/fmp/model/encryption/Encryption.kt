/*
 * Declares a cipher wrapper: a Builder sets direction and IV, then build returns an Encryption
 * that takes byte ranges through append and finish.
 */
package ru.zallanix.fmp.model.encryption

interface Encryption {

    val cipher: javax.crypto.Cipher

    val iv: ByteArray

    fun append(bytes: ByteArray, offset: Int, length: Int): ByteArray

    fun finish(bytes: ByteArray, offset: Int, length: Int): ByteArray

    enum class Mode {
        ENCRYPT,
        DECRYPT
    }

    interface Builder {

        val ivSize: Int

        val blockSize: Int

        fun mode(mode: Mode): Builder

        fun iv(iv: ByteArray): Builder

        fun build(): Encryption

    }

}
