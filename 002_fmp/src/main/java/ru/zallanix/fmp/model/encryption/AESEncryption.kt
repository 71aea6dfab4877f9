package ru.zallanix.fmp.model.encryption

import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

class AESEncryption private constructor(private val cipher: Cipher) : Encryption {

    /**
     * With no IV supplied for encryption, the provider generates one; callers must store it to
     * decrypt later.
     */
    override val iv: ByteArray = cipher.iv

    override fun append(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        // update returns null when no complete block is ready yet; an empty array keeps callers'
        // concatenation uniform.
        return cipher.update(bytes, offset, length) ?: ByteArray(0)
    }

    override fun finish(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        // Must be called exactly once per instance; it flushes the buffered tail and applies or
        // strips PKCS7 padding.
        return cipher.doFinal(bytes, offset, length) ?: ByteArray(0)
    }

    class Builder(keystore: Keystore) : Encryption.Builder {

        override val ivSize = IV_SIZE

        override val blockSize = BLOCK_SIZE

        /**
         * The key is fetched or created when the builder is constructed, so the first builder
         * creates the alias in the keystore.
         */
        private val key = keystore.getKey(KEY_ALIAS) ?: keystore.createKey(KEY_ALIAS)

        private var mode: Encryption.Mode? = null

        override fun mode(mode: Encryption.Mode): Encryption.Builder {
            this.mode = mode
            return this
        }

        private var iv: ByteArray? = null

        override fun iv(iv: ByteArray): Encryption.Builder {
            this.iv = iv
            return this
        }

        override fun build(): Encryption {

            val cipher = Cipher.getInstance(MODE)

            val iv = this.iv

            // Decryption cannot proceed without the IV used at encryption time, so this fails
            // before any cipher init.
            if (mode == Encryption.Mode.DECRYPT && iv == null) {
                error("IV not specified")
            }

            when (mode) {

                Encryption.Mode.ENCRYPT -> keystoreFixAPI29 {
                    if (iv == null) {
                        cipher.init(Cipher.ENCRYPT_MODE, key)
                    } else {
                        // Only the first 16 bytes of the supplied IV are used; a shorter array
                        // throws.
                        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv, 0, IV_SIZE))
                    }
                }

                Encryption.Mode.DECRYPT -> {
                    cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv!!, 0, IV_SIZE))
                }

                else -> error("Encryption mode not specified")
            }

            return AESEncryption(cipher)
        }

        // Retries the initialization a few times when the keystore provider throws ProviderException
        private fun keystoreFixAPI29(init: () -> Unit) {
            var retry = 0
            while (true) {
                retry += 1
                try {
                    init()
                    break
                } catch (exception: ProviderException) {
                    Thread.sleep(100)
                    // At most four attempts with a 100 ms pause after each failure; after the
                    // last, the exception is swallowed and the cipher may be left uninitialized.
                    if (retry > 3) break
                }
            }
        }

    }

    companion object {
        private const val IV_SIZE = 16
        private const val BLOCK_SIZE = 16
        private const val KEY_ALIAS = "JavaAESEncryption"
        /**
         * CBC with PKCS7 output grows to the next multiple of 16 bytes, e.g. 32 bytes of input
         * give 48 bytes.
         */
        private const val MODE = "AES/CBC/PKCS7Padding"
    }

}
