/*
 * Holds the standard (+, /) and URL-safe (-, _) Base64 alphabets, each exposed as an ASCII byte
 * table that the encoder indexes by a 6-bit value from 0 to 63.
 */
package ru.zallanix.fmp.model.serialization

internal sealed class Base64 {

    object Default : Base64() {

        /**
         * A new array is built on every read.
         */
        override val encodingTable: ByteArray
            get() = codeTable.encodeToByteArray()
    }

    /**
     * pad decides whether the encoder writes trailing '=' characters.
     */
    data class UrlSafe(val pad: Boolean = true) : Base64() {

        override val encodingTable: ByteArray
            get() = urlSafeCodeTable.encodeToByteArray()
    }

    abstract val encodingTable: ByteArray

    companion object {

        private const val codeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "abcdefghijklmnopqrstuvwxyz" +
                "0123456789+/"

        private const val urlSafeCodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "abcdefghijklmnopqrstuvwxyz" +
                "0123456789-_"
    }
}
