/*
 * Encrypts or decrypts a byte stream with AES in CBC mode and PKCS7 padding through one Cipher.
 * The Builder takes or creates a keystore key under a fixed alias, then gets a mode and an
 * optional IV, and build() initialises the cipher. Callers feed chunks to append() and end with
 * finish(). When encrypting without a given IV, the cipher makes one, and iv exposes it so it can
 * be kept for decryption.
 */
package ru.zallanix.fmp.model.encryption

import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

class AESEncryption private constructor(
    override val cipher: Cipher
) : Encryption {
    /**
     * Read once at construction; build() passes an already initialised cipher, so this is the IV
     * actually in use.
     */
    override val iv: ByteArray = cipher.iv

    override fun append(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        // Cipher.update may return null when the input does not yet fill a block; an empty array
        // is returned instead.
        return cipher.update(bytes, offset, length) ?: ByteArray(0)
    }

    override fun finish(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        return cipher.doFinal(bytes, offset, length) ?: ByteArray(0)
    }

    companion object {
        private const val IV_SIZE = 16
        private const val BLOCK_SIZE = 16
        private const val KEY_ALIAS = "JavaAESEncryption"
        private const val MODE = "AES/CBC/PKCS7Padding"
    }

    class Builder(keystore: Keystore) : Encryption.Builder {
        override val ivSize = IV_SIZE
        override val blockSize = BLOCK_SIZE

        /**
         * Resolved once when the Builder is created, so every cipher this builder makes uses the
         * same key.
         */
        private val key = keystore.getKey(KEY_ALIAS) ?: keystore.createKey(KEY_ALIAS)
        private var mode: Encryption.Mode? = null
        private var iv: ByteArray? = null

        override fun mode(mode: Encryption.Mode): Encryption.Builder {
            this.mode = mode
            return this
        }

        override fun iv(iv: ByteArray): Encryption.Builder {
            this.iv = iv
            return this
        }


        override fun build(): Encryption {
            val cipher = Cipher.getInstance(MODE)
            val iv = this.iv
            // Decryption cannot proceed without the IV used at encryption, while encryption may
            // leave IV generation to the cipher.
            if (mode == Encryption.Mode.DECRYPT && iv == null) throw IllegalStateException("IV not specified")
            when (mode) {
                Encryption.Mode.ENCRYPT -> {
                    keystoreFixAPI29 {
                        // IvParameterSpec takes only the first 16 bytes of the given array; an
                        // array shorter than 16 bytes makes it throw.
                        if (iv == null) cipher.init(Cipher.ENCRYPT_MODE, key)
                        else cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv, 0, BLOCK_SIZE))
                    }
                }
                Encryption.Mode.DECRYPT -> {
                    cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv, 0, BLOCK_SIZE))
                }
                else -> throw IllegalStateException("Encryption mode not specified")
            }
            return AESEncryption(cipher)
        }

        /**
         * Android 10
         * Повторяет инициализацию до 4 раз, если кейстор кидает ProviderException
         */
        private fun keystoreFixAPI29(init: () -> Unit) {
            // The fourth ProviderException is thrown, so build() never returns an uninitialised
            // cipher.
            repeat(4) {
                try {
                    init()
                    return
                } catch (e: ProviderException) {
                    if (it == 3) throw e
                    // With four attempts there are at most three pauses of 100 ms, so about 300 ms
                    // of waiting before the last exception is rethrown.
                    Thread.sleep(100)
                }
            }
        }
    }
}
