/*
 * Generates and fetches AES keys in the Android Keystore: createKey makes a 256-bit CBC key with
 * PKCS7 padding under an alias, and getKey reads it back from the keystore loaded once at
 * construction.
 */
package ru.zallanix.fmp.model.encryption

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator

class PlatformKeystore : Keystore {

    private val keystore: KeyStore = initKeystore()

    override fun createKey(alias: String): java.security.Key {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setKeySize(KEY_SIZE)
            setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            // Lets callers pass their own IV; with this on, the Keystore refuses caller-supplied
            // IVs when encrypting.
            setRandomizedEncryptionRequired(false)
            // This setter exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setUnlockedDeviceRequired(false)
            }
        }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
        kg.init(builder.build())
        return kg.generateKey()
    }

    override fun getKey(alias: String): java.security.Key? {
        // Keystore entries take no password; returns null when the alias has no entry.
        return keystore.getKey(alias, null)
    }

    private fun initKeystore(): KeyStore {
        return KeyStore.getInstance(KEYSTORE).apply { load(null) }
    }

    companion object {

        private const val KEYSTORE = "AndroidKeyStore"

        private const val KEY_SIZE = 256
    }
}
