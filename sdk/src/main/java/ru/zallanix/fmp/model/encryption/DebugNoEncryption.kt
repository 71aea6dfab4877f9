/*
 * Passes data through unencrypted behind the Encryption interface: append and finish return copies
 * of the requested range, the IV is empty, and reading cipher throws. Its Builder ignores mode and
 * IV.
 */
package ru.zallanix.fmp.model.encryption

import javax.crypto.Cipher
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.exception.UnknownException

class DebugNoEncryption : Encryption {
    override val iv = ByteArray(0)
    override val cipher: Cipher
        get() = throw UnknownException(StateException("Ошибка отключения шифрования."))

    /**
     * copyOfRange throws if offset + length is beyond the array's size.
     */
    override fun append(bytes: ByteArray, offset: Int, length: Int): ByteArray =
        bytes.copyOfRange(offset, offset + length)

    override fun finish(bytes: ByteArray, offset: Int, length: Int): ByteArray =
        bytes.copyOfRange(offset, offset + length)

    class Builder : Encryption.Builder {
        override val ivSize = 0
        override val blockSize = 0

        override fun mode(mode: Encryption.Mode): Encryption.Builder = this
        override fun iv(iv: ByteArray): Encryption.Builder = this
        override fun build(): Encryption = DebugNoEncryption()
    }
}
