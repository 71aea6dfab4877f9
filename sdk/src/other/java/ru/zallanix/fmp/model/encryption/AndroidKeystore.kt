/*
 * Creates and looks up AES keys in the Android Keystore by alias, generated as 256-bit keys for
 * CBC with PKCS7 padding.
 */
package ru.zallanix.fmp.model.encryption

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import ru.zallanix.fmp.model.Util

class AndroidKeystore : Keystore {

    /**
     * Loaded once at construction; getKey reads keys that createKey's generator stored under their
     * alias.
     */
    private val keystore: KeyStore = initKeystore()

    override fun createKey(alias: String): java.security.Key {

        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        builder.setKeySize(KEY_SIZE)
        builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        // Lets callers supply their own IV when encrypting instead of one the Keystore picks.
        builder.setRandomizedEncryptionRequired(false)
        // setUnlockedDeviceRequired exists from API 28; false keeps the key usable while the
        // device is locked.
        if (Util.isPie) {
            builder.setUnlockedDeviceRequired(false)
        }

        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
        kg.init(builder.build())
        val key = kg.generateKey()

        return key

    }

    override fun getKey(alias: String): java.security.Key? {
        return keystore.getKey(alias, null)
    }

    private fun initKeystore(): KeyStore {
        val keystore = KeyStore.getInstance(KEYSTORE)
        keystore.load(null)
        return keystore
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_SIZE = 256
    }

}
