package ru.zallanix.fmp.model.encryption

import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import javax.crypto.CipherInputStream

class EncryptedInputStream(encryptionBuilder: Encryption.Builder?, stream: InputStream) : InputStream() {
	private val gzipStream: InputStream

	init {
		val encryption: Encryption? = encryptionBuilder?.let { builder ->
			val iv = ByteArray(builder.ivSize)
			// The first ivSize bytes of the stream are the IV, matching what EncryptedOutputStream
			// writes first.
			stream.read(iv, 0, iv.size)

			builder.iv(iv)
					.mode(Encryption.Mode.DECRYPT)
					.build()
		}

		val encryptedStream = when (encryption) {
			null, is DebugNoEncryption -> stream
			else -> CipherInputStream(stream, encryption.cipher)
		}

		gzipStream = GZIPInputStream(encryptedStream)
	}

	/**
	 * Any read failure, including a wrong key or bad padding, is thrown as an IOException, so it
	 * is not taken for the end of the stream.
	 */
	override fun read(b: ByteArray, off: Int, len: Int) = try {
		gzipStream.read(b, off, len)
	} catch (exc: Exception) {
		throw IOException(exc)
	}

	override fun read(b: ByteArray) = try {
		gzipStream.read(b)
	} catch (exc: Exception) {
		throw IOException(exc)
	}

	override fun read() = try {
		gzipStream.read()
	} catch (exc: Exception) {
		throw IOException(exc)
	}

	// Closing closes the gzip, cipher and source streams beneath.
	override fun close() = gzipStream.close()
}
