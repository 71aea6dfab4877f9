/*
 * Wraps a byte array and passes it through a DataKernel's encrypt and decrypt calls, using the
 * encryption key of the FMPContext given at build time. Instances come only from the nested
 * Builder, which needs data set before build. Each operation logs its call, catches any exception
 * and reports through FMPResult: the byte variants return a new object made via copy() holding the
 * kernel's output, and the file variants return the kernel's boolean.
 */
package ru.zallanix.fmp.`object`.v1

import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPData
import ru.zallanix.fmp.contract.kernel.DataKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPIndex
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult

class FMPDataV1 private constructor(builder: Builder) : FMPCommonObject(), FMPData {

    /**
     * Non-null here because build() throws on a null data before calling this constructor.
     */
    override val data: ByteArray = builder.data!!
    private val context = builder.context
    /**
     * The kernel is not passed in by the builder; it comes from the FMPInject delegate.
     */
    private val kernel: DataKernel by FMPInject.inject()

    override fun toString(): String {
        return data.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is FMPData) {
            return false
        }

        return other.data == data
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun encryptToFile(path: String): FMPResult<Boolean> {

        return try {

            Util.log(this, "encryptToFile(path = $path)")

            val result = kernel.v10fileConnectorCryptFromByteArray(data, path, context.encryptionKey)

            if (result) {
                // The path is indexed only after the kernel reports a successful write.
                context.index.add(FMPIndex.Type.FILE, path)
            }

            FMPResult("", "", result, result)

        } catch (e: Exception) {

            Util.log(this, "encryptToFile(path = $path)", e)

            FMPResult("", e.toString(), false, false)
        }
    }

    override fun encryptToByte(): FMPResult<FMPData> {

        return try {

            Util.log(this, "encryptToByte()")

            val result = kernel.v10fileConnectorCryptFromByteArrayToByteArray(data, context.encryptionKey)

            // Status is true only when the kernel returns at least one byte; the payload is a new
            // FMPDataV1 sharing this context, so this object keeps its own bytes.
            FMPResult("", "", result.isNotEmpty(), copy().data(result).build())

        } catch (e: Exception) {

            Util.log(this, "encryptToByte()", e)

            // On failure the caller still gets a non-null FMPData holding an empty array, next to
            // the exception text.
            FMPResult("", e.toString(), false, Builder(this.context).data(ByteArray(0)).build())
        }
    }

    override fun decryptToFile(path: String): FMPResult<Boolean> {

        return try {

            Util.log(this, "decryptToFile(path = $path)")

            // Unlike encryptToFile, a successful write here adds nothing to the context index.
            val result = kernel.v10fileConnectorDecryptByteArrayToFile(data, path, context.encryptionKey)

            FMPResult("", "", result, result)

        } catch (e: Exception) {

            Util.log(this, "decryptToFile(path = $path)", e)

            FMPResult("", e.toString(), false, false)
        }
    }

    override fun decryptToByte(): FMPResult<FMPData> {

        return try {

            Util.log(this, "decryptToByte()")

            val result = kernel.v10fileConnectorDecryptByteArrayToByteArray(data, context.encryptionKey)

            FMPResult("", "", result.isNotEmpty(), copy().data(result).build())

        } catch (e: Exception) {

            Util.log(this, "decryptToByte()", e)

            FMPResult("", e.toString(), false, Builder(this.context).data(ByteArray(0)).build())
        }
    }

    /**
     * The builder keeps the same context and array reference; calling data() on it replaces the
     * bytes before build().
     */
    override fun copy(): FMPData.Builder {
        return Builder(context).data(data)
    }

    class Builder(val context: FMPContext) : FMPData.Builder {

        var data: ByteArray? = null

        override fun data(data: ByteArray): FMPData.Builder {

            this.data = data

            return this
        }

        override fun fromJSON(json: String): FMPData {

            // Parsing is handed to the two-argument fromJSON with FMPDataV1 as the target class.
            return fromJSON(json, FMPDataV1::class.java)
        }

        override fun build(): FMPData {

            if (data == null) {
                throw IllegalStateException("Data not specified")
            }

            return FMPDataV1(this)
        }
    }
}
