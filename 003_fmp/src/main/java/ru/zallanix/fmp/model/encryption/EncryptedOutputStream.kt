package ru.zallanix.fmp.model.encryption

import java.io.OutputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.CipherOutputStream

class EncryptedOutputStream(
    encryptionBuilder: Encryption.Builder?,
    stream: OutputStream
) : OutputStream() {

    private val cipherStream: OutputStream
    @Volatile
    private var isClosed = false

    init {
        val encryption = encryptionBuilder
            ?.mode(Encryption.Mode.ENCRYPT)
            ?.build()
        // With no encryption the stream is only gzip-compressed and carries no IV prefix.
        val stream1 = if (encryption is DebugNoEncryption || encryption == null) stream
        else {
            // The IV is written in clear before the ciphertext so a reader can take it back out
            // for decryption.
            stream.write(encryption.iv)
            CipherOutputStream(stream, encryption.cipher)
        }
        // syncFlush true makes flush() push compressed data through instead of holding it in the
        // deflater.
        cipherStream = GZIPOutputStream(stream1, true)
    }

    fun isClosed() = isClosed

    override fun write(b: Int) {
        cipherStream.write(b)
    }

    override fun write(b: ByteArray) {
        cipherStream.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        cipherStream.write(b, off, len)
    }

    @Synchronized
    override fun close() {
        isClosed = true
        cipherStream.close()
    }

    override fun flush() {
        cipherStream.flush()
    }
}
