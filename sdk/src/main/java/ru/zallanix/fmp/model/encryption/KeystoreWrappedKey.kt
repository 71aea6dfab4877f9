package ru.zallanix.fmp.model.encryption

import java.io.File
import java.util.Random

import ru.zallanix.fmp.model.Util.log
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.serialization.Encode

/**
 * Data key created once and kept in fmp/key.txt under storageRoot, stored only in encrypted form;
 * the plain bytes live in memory for this object's lifetime.
 */
class KeystoreWrappedKey(
    private val context: FMPContext
) : Key {

    companion object {
        private const val KEY_SIZE = 32
    }

    private val random: Random = context.di.get()

    override val string: String

    override val bytes: ByteArray

    private val encode: Encode

    init {
        log("init()")
        // Encode must be built before initKey, which uses it to read and write the key file.
        encode = context.di.get<Encode.Builder>().mode(Encode.Mode.Default).build()
        bytes = initKey()
        string = encode.encode(bytes)
    }

    private fun initKey(): ByteArray {
        log("initKey()")
        File("${context.storageRoot}/fmp/").mkdirs()
        val keyFile = File("${context.storageRoot}/fmp/key.txt")
        // A missing file is treated like an empty one, so a new key is generated and the file is
        // written. Any other read failure is thrown, so the stored key is never overwritten.
        val key = if (keyFile.exists()) keyFile.readText() else ""
        val encryptionBuilder = context.di.get<Encryption.Builder>()
        // The key file holds the IV followed by the encrypted key
        return if (key.isEmpty()) {
            val newKeyBytes = ByteArray(KEY_SIZE)
            random.nextBytes(newKeyBytes)
            val keyEncryption = encryptionBuilder.mode(Encryption.Mode.ENCRYPT).build()
            val newKeyData = keyEncryption.finish(newKeyBytes, 0, newKeyBytes.size)
            // The IV is prepended so the decrypt branch can split it off using encryptionBuilder.ivSize.
            val encodedKey = encode.encode(data = keyEncryption.iv + newKeyData)
            keyFile.writeText(encodedKey)
            newKeyBytes
        } else {
            val decodedKey = encode.decode(key)
            // Assumes the decoded data is at least ivSize bytes long; shorter input makes
            // copyOfRange throw.
            val ivByteArray = decodedKey.copyOfRange(0, encryptionBuilder.ivSize)
            val keyByteArray =
                decodedKey.copyOfRange(encryptionBuilder.ivSize, decodedKey.size)

            val keyEncryption = encryptionBuilder.mode(Encryption.Mode.DECRYPT).iv(ivByteArray).build()
            keyEncryption.finish(keyByteArray, 0, keyByteArray.size)
        }
    }
}
