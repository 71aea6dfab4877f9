/*
 * Implements Encode on top of the Base64 helper functions. The builder fixes a mode, encode maps
 * that mode to a Base64 alphabet and padding flag, and decode accepts either alphabet.
 */
package ru.zallanix.fmp.model.serialization

class Base64Encode private constructor(
    val mode: Encode.Mode
) : Encode {

    override fun encode(data: ByteArray): String {
        return when (mode) {
            is Encode.Mode.Default -> encodeBase64(data, Base64.Default)
            is Encode.Mode.UrlSafe -> encodeBase64(data, Base64.UrlSafe(mode.padding))
            else -> throw IllegalStateException("Unsupported mode")
        }
    }

    override fun decode(data: String): ByteArray {
        // Invalid input gives an empty array instead of null, which is the same result as empty or
        // all-padding input.
        return decodeBase64ToArray(data) ?: byteArrayOf()
    }

    class Builder : Encode.Builder {

        /**
         * Defaults to the standard alphabet with padding when mode is never called.
         */
        private var mode: Encode.Mode = Encode.Mode.Default

        override fun mode(mode: Encode.Mode): Encode.Builder {
            this.mode = mode
            return this
        }

        override fun build(): Encode {
            return Base64Encode(mode)
        }
    }
}
