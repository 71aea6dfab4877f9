/*
 * Reports framework and core versions, checks the connection to the context's host, and
 * re-encrypts every indexed file and database with a new key. Three kernels, for utilities,
 * databases and files, are each looked up lazily from FMPInject by type, so each is needed only
 * when code that uses it runs. Operations catch exceptions and return them as a failed FMPResult.
 * reEncrypt also updates the shared context's encryption key when every item succeeds.
 */
package ru.zallanix.fmp.`object`.v1

import ru.zallanix.fmp.Util.log
import ru.zallanix.fmp.contract.fmp.FMPUtil
import ru.zallanix.fmp.contract.kernel.DatabaseKernel
import ru.zallanix.fmp.contract.kernel.FileKernel
import ru.zallanix.fmp.contract.kernel.UtilKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPIndex
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult

internal class FMPUtilV1 private constructor(builder: Builder) : FMPCommonObject(), FMPUtil {

    // Fields
    override val versionFramework = "21.04.01_dc3302a"
    /**
     * This is a getter, not a stored value, so every read calls the kernel again. It sits outside
     * any try, so a missing UtilKernel surfaces here as IllegalStateException.
     */
    override val versionCore get() = kernel.getCoreVersion(5)

    // Fields service
    private val context = builder.context

    // Kernel
    private val kernel: UtilKernel by lazy {
        val type = UtilKernel::class
        log(FMPInject, "get(type = $type)")
        FMPInject.modules.find {
            it.type == type
        }?.let {
            it.get() as? UtilKernel
        } ?: throw IllegalStateException("Class $type not specified")
    }
    private val kernelDatabase: DatabaseKernel by lazy {
        val type = DatabaseKernel::class
        log(FMPInject, "get(type = $type)")
        FMPInject.modules.find {
            it.type == type
        }?.let {
            it.get() as? DatabaseKernel
        } ?: throw IllegalStateException("Class $type not specified")
    }
    private val kernelFile: FileKernel by lazy {
        val type = FileKernel::class
        log(FMPInject, "get(type = $type)")
        FMPInject.modules.find {
            it.type == type
        }?.let {
            it.get() as? FileKernel
        } ?: throw IllegalStateException("Class $type not specified")
    }

    // Helpers
    override fun toString() = versionFramework
    override fun equals(other: Any?) = other is FMPUtil && other.versionFramework == versionFramework
    /**
     * Since toString returns versionFramework, the hash follows the same value that equals
     * compares.
     */
    override fun hashCode() = this.toString().hashCode()

    // Methods
    override fun checkConnection(): FMPResult<Boolean> {
        return try {
            log(this, "checkConnection()")
            val result = parseResponse(kernel.connectionStatus(
                location = context.host,
                idLocal = -1
            ))
            FMPResult(result.raw, result.error, result.isOK, result.isOK)
        } catch (e: Exception) {
            log(this, "checkConnection()", e)
            FMPResult("", e.toString(), false, false)
        }
    }
    override fun reEncrypt(key: String): FMPResult<Boolean> {
        return try {
            log(this, "reEncrypt(key = ***)")
            var result = true
            // Boolean.and is not short-circuiting, so every entry is still processed after a
            // failure. For example, if the first of two files fails to rekey, the second is still
            // rekeyed and result ends false.
            context.index.get().forEach { entry ->
                when (entry.type) {
                    FMPIndex.Type.FILE -> {
                        result = result.and(kernelFile.v10fileConnectorRekeyFile(
                            file = entry.path,
                            keyOld = context.encryptionKey,
                            keyNew = key
                        ))
                    }
                    FMPIndex.Type.DATABASE -> {
                        // A database is opened with the current context key before it is rekeyed.
                        // Both outcomes feed result, so a failed open makes the item count as
                        // failed even if reKeyBase returns true.
                        result = result.and(kernelDatabase.openBase(
                            file = entry.path,
                            key = context.encryptionKey
                        ))
                        result = result.and(kernelDatabase.reKeyBase(
                            file = entry.path,
                            key = key
                        ))
                    }
                }
            }
            // The new key is kept back when some items failed, so the context key still matches
            // those items afterward.
            if (result) context.encryptionKey = key
            // The third argument is true whenever the loop finished without throwing; the fourth
            // carries whether every item succeeded.
            FMPResult("", "", true, result)
        } catch (e: Exception) {
            log(this, "reEncrypt(key = ***)", e)
            FMPResult("", e.toString(), false, false)
        }
    }
    /**
     * The copy shares this object's context rather than cloning it.
     */
    override fun copy(): FMPUtil.Builder = Builder(context)

    // Builder
    internal class Builder(val context: FMPContext) : FMPUtil.Builder {

        // Methods
        override fun build(): FMPUtil = FMPUtilV1(this)
        override fun fromJSON(json: String): FMPUtil = fromJSON(json, FMPUtilV1::class.java)

    }

}
