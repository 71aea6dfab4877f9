package ru.zallanix.fmp.model.encryption

import java.io.File
import java.security.SecureRandom
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.serialization.Encode

class KeystoreWrappedKey(private val context: FMPContext) : Key {

    private val encode: Encode

    override val bytes: ByteArray

    override val string: String

    init {
        Util.log(this, "init()")
        encode = context.di.get<Encode.Builder>().mode(Encode.Mode.Default).build()
        bytes = initKey()
        string = encode.encode(bytes)
    }

    private fun initKey(): ByteArray {

        Util.log(this, "initKey()")

        File("${context.storageRoot}/fmp/").mkdirs()
        val keyFile = File("${context.storageRoot}/fmp/key.txt")

        val material = try {
            keyFile.readText()
        } catch (exception: Exception) {
            ""
        }

        val encryption = context.di.get<Encryption.Builder>()

        val secret: ByteArray

        // An empty string means the file is missing, unreadable or empty, and a fresh key replaces
        // it.
        if (material.isEmpty()) {

            secret = ByteArray(KEY_SIZE)

            SecureRandom().nextBytes(secret)

            val cipher = encryption.mode(Encryption.Mode.ENCRYPT).build()
            val encrypted = cipher.finish(secret, 0, secret.size)
            // Stored layout is IV followed by ciphertext, e.g. 16 + 48 bytes for a 32-byte secret
            // under AES.
            val encoded = encode.encode(cipher.iv + encrypted)

            keyFile.writeText(encoded)

        } else {

            val decoded = encode.decode(material)
            // The IV length comes from the builder, so the stored file must match the builder in
            // use.
            val iv = decoded.copyOfRange(0, encryption.ivSize)
            val encrypted = decoded.copyOfRange(encryption.ivSize, decoded.size)
            val cipher = encryption.mode(Encryption.Mode.DECRYPT).iv(iv).build()

            secret = cipher.finish(encrypted, 0, encrypted.size)

        }

        return secret
    }

    companion object {
        /**
         * 32 bytes, i.e. 256 bits of random key material.
         */
        private const val KEY_SIZE = 32
    }

}
