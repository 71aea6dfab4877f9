/*
 * Converts between bytes and Base64 text. Decoding strips trailing padding and whitespace, reads
 * both alphabets in one pass, packs each four 6-bit symbols into three bytes and then finishes a
 * partial group. Encoding writes four symbols for every three input bytes and then handles a one-
 * or two-byte tail, with optional padding.
 */
@file:JvmName("Base64EncodeKt")

package ru.zallanix.fmp.model.serialization

internal fun decodeBase64ToArray(data: String): ByteArray? {
    return decodeBase64ToArray(data.toCharArray())
}

/**
 * Decodes standard or URL-safe Base64; returns null on invalid input
 */
private fun decodeBase64ToArray(data: CharArray): ByteArray? {
    // Trailing '=' and whitespace are removed so padding never counts as a symbol; for example,
    // "TWE=" gives limit 3.
    var limit = data.size
    while (limit > 0) {
        when (data[limit - 1]) {
            '=', '\n', '\r', ' ', '\t' -> {
                --limit
            }
            else -> {
                break
            }
        }
    }

    if (limit == 0) {
        return byteArrayOf()
    }

    // Gives an upper bound of 6 bits per symbol, so limit 3 allows 2 bytes; whitespace inside the
    // input only lowers the real count, which is why the result may be trimmed at the end.
    val out: ByteArray = ByteArray((limit * 6L / 8L).toInt())
    var outCount = 0
    var inCount = 0
    var bitBuffer = 0
    for (i in 0 until limit) {
        val c: Char = data[i]
        // Both alphabets share one mapping: '+' and '-' both become 62, and '/' and '_' both
        // become 63.
        val bits: Int = when (c) {
            in 'A'..'Z' -> {
                c - 'A'
            }
            in 'a'..'z' -> {
                c - 'a' + 26
            }
            in '0'..'9' -> {
                c - '0' + 52
            }
            '+',
            '-' -> 62
            '/',
            '_' -> 63
            '\n',
            '\r',
            ' ',
            '\t' -> continue
            else -> {
                return null
            }
        }
        // The buffer keeps shifting left, but only its low 24 bits matter, because each toByte
        // keeps the low 8 bits of its shift.
        bitBuffer = bitBuffer shl 6 or bits
        ++inCount

        if (inCount % 4 == 0) {
            out[outCount++] = (bitBuffer shr 16).toByte()
            out[outCount++] = (bitBuffer shr 8).toByte()
            out[outCount++] = bitBuffer.toByte()
        }
    }

    // A single leftover symbol holds only 6 bits, which is too few for a byte, so the input is
    // rejected. Two symbols are shifted by 12 to yield one byte; three, as in "TWE", are shifted
    // by 6 to yield two.
    when (inCount % 4) {
        1 -> return null
        2 -> {
            bitBuffer = bitBuffer shl 12
            out[outCount++] = (bitBuffer shr 16).toByte()
        }
        3 -> {
            bitBuffer = bitBuffer shl 6
            out[outCount++] = (bitBuffer shr 16).toByte()
            out[outCount++] = (bitBuffer shr 8).toByte()
        }
    }
    // A copy is made only when embedded whitespace left unused slots.
    return if (outCount == out.size) {
        out
    } else {
        out.copyOf(outCount)
    }
}

internal fun encodeBase64(
    data: ByteArray,
    base64: Base64 = Base64.Default
): String {
    return encodeBase64ToCharArray(data, base64).joinToString("")
}

private fun encodeBase64ToCharArray(
    data: ByteArray,
    base64: Base64 = Base64.Default
): CharArray {
    return encodeBase64ToByteArray(data, base64).map { it.toInt().toChar() }.toCharArray()
}

/**
 * Encodes to Base64; padding is written for Default and for UrlSafe with pad,
 * otherwise the unused tail is cut off
 */
private fun encodeBase64ToByteArray(
    data: ByteArray,
    base64: Base64 = Base64.Default
): ByteArray {
    val lookup = base64.encodingTable

    var i = 0
    // Sized for the padded form: 4 bytes give (4+2)/3*4 = 8 slots.
    val out = ByteArray((data.size + 2) / 3 * 4)
    var index = 0
    // For 7 bytes this is 6, which leaves a one-byte tail.
    val fullGroupsEnd = data.size - data.size % 3

    while (i < fullGroupsEnd) {
        val b0 = data[i++].toInt()
        val b1 = data[i++].toInt()
        val b2 = data[i++].toInt()
        // Masking with 0xff undoes the sign extension of negative bytes before shifting; infix
        // calls evaluate left to right.
        out[index++] = lookup[b0 and 0xff shr 2]
        out[index++] = lookup[b0 and 0x03 shl 4 or (b1 and 0xff shr 4)]
        out[index++] = lookup[b1 and 0x0f shl 2 or (b2 and 0xff shr 6)]
        out[index++] = lookup[b2 and 0x3f]
    }

    val indicesRemains = data.size - fullGroupsEnd

    when (indicesRemains) {
        1 -> {
            val b0 = data[i].toInt()
            out[index++] = lookup[b0 and 0xff shr 2]
            out[index++] = lookup[b0 and 0x03 shl 4]
            // Only padded output writes '=', so "M" encodes to "TQ==".
            if (base64 is Base64.Default || (base64 is Base64.UrlSafe && base64.pad)) {
                out[index++] = '='.code.toByte()
                out[index] = '='.code.toByte()
            }
        }
        2 -> {
            val b0 = data[i].toInt()
            val b1 = data[i + 1].toInt()
            out[index++] = lookup[b0 and 0xff shr 2]
            out[index++] = lookup[b0 and 0x03 shl 4 or (b1 and 0xff shr 4)]
            out[index++] = lookup[b1 and 0x0f shl 2]
            if (base64 is Base64.Default || (base64 is Base64.UrlSafe && base64.pad)) {
                out[index] = '='.code.toByte()
            }
        }
    }

    // Unpadded output is cut to the symbols actually written; for example, one leftover byte
    // leaves two unused slots.
    return if (base64 is Base64.UrlSafe && !base64.pad && indicesRemains != 0) {
        out.copyOf(index)
    } else {
        out
    }
}
