/*
 * Gzip-compresses written bytes and, when the builder yields a real Encryption, encrypts them
 * after writing its IV in the clear. A null builder or DebugNoEncryption leaves output only
 * gzipped.
 */
package ru.zallanix.fmp.model.encryption

import java.io.OutputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.CipherOutputStream

class EncryptedOutputStream(encryptionBuilder: Encryption.Builder?, stream: OutputStream) : OutputStream() {
	private val gzipStream: OutputStream

	@Volatile
	var isClosed = false
		private set

	init {
		val encryption: Encryption? = encryptionBuilder?.mode(Encryption.Mode.ENCRYPT)?.build()

		val encryptedStream = when (encryption) {
			null, is DebugNoEncryption -> stream
			else -> {
				// The IV goes first because EncryptedInputStream reads ivSize bytes before
				// decrypting.
				stream.write(encryption.iv)
				CipherOutputStream(stream, encryption.cipher)
			}
		}

		// With syncFlush set, flush() pushes pending compressed data downstream.
		gzipStream = GZIPOutputStream(encryptedStream, true)
	}

	override fun write(b: Int) = gzipStream.write(b)

	override fun write(b: ByteArray) = gzipStream.write(b)

	override fun write(b: ByteArray, off: Int, len: Int) = gzipStream.write(b, off, len)

	@Synchronized
	override fun close() {
		isClosed = true
		gzipStream.close()
	}

	override fun flush() = gzipStream.flush()
}
