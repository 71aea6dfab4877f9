package ru.zallanix.fmp.model.encryption

/**
 * Passes data through unchanged; append and finish both return copies of the given range.
 */
class DebugNoEncryption : Encryption {

    override val iv: ByteArray = ByteArray(0)

    override fun append(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        return bytes.copyOfRange(offset, offset + length)
    }

    override fun finish(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        return bytes.copyOfRange(offset, offset + length)
    }

    class Builder : Encryption.Builder {

        /**
         * Zero IV size means callers splitting stored data take an empty IV and the whole payload
         * as content.
         */
        override val ivSize: Int = 0

        override val blockSize: Int = 0

        override fun mode(mode: Encryption.Mode): Encryption.Builder {
            return this
        }

        override fun iv(iv: ByteArray): Encryption.Builder {
            return this
        }

        override fun build(): Encryption {
            return DebugNoEncryption()
        }
    }

}
