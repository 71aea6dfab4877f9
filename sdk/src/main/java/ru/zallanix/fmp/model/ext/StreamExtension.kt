/*
 * Copies an input stream to its end into a buffered wrapper of this output stream, using chunks of
 * bufferSize bytes.
 */
package ru.zallanix.fmp.model.ext

import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream

internal fun OutputStream.write(stream: InputStream, bufferSize: Int): BufferedOutputStream {
    val inputStream = stream.buffered()
    val outputStream = buffered()
    val buffer = ByteArray(bufferSize)
    var bytesRead: Int
    while (inputStream.read(buffer, 0, bufferSize).also { bytesRead = it } != -1) {
        outputStream.write(buffer, 0, bytesRead)
    }
    // Not flushed here, so the last bytes may stay buffered until the caller flushes or closes.
    return outputStream
}
