/*
 * Wraps the kernel's file operations as Call objects. Each Call runs exactly one kernel method
 * from its overridden result(). Transfer, metadata, delete and listing calls get a JSON status
 * back from the kernel, and util.getStatusFromJson turns it into the BaseStatus subclass the
 * caller asks for. The encrypt, decrypt and key-check calls return the kernel's Boolean or
 * ByteArray without parsing it. Every call is built on the kernel, service and state inherited
 * from HyperHiveAPIScope, and the status calls also pass the call's idProgressListener to the
 * kernel.
 */
package com.syrovia.plugin.api

import android.content.Context
import com.syrovia.plugin.kernel.Kernel
import com.syrovia.plugin.models.BaseStatus
import java.util.concurrent.ExecutorService

/**
 * The constructor is internal, so only this module can create the scope; all five arguments go
 * unchanged to HyperHiveAPIScope.
 */
class FilesApi internal constructor(
        state: HyperHiveState,
        kernel: Kernel,
        context: Context,
        util: Util,
        executorService: ExecutorService) :
        HyperHiveAPIScope(state, kernel, context, util, executorService) {

    @JvmOverloads
    fun fileGet(
        local: String,
        remote: String,
        mount: String,
        key: String = ""
    ): Call<BaseStatus> {
        return fileGet(local, remote, mount, BaseStatus::class.java, key)
    }

    /**
     * Hands local, remote, mount and key to the kernel in that order, with the call's progress
     * listener, and decodes the reply into baseStatusClass so callers can get any subclass T.
     */
    @JvmOverloads
    fun <T : BaseStatus> fileGet(
            local: String,
            remote: String,
            mount: String,
            baseStatusClass: Class<T>,
            key: String = ""): Call<T> =
            object : HyperHiveCall<T>(kernel, service, state) {
                // The arguments are captured by the anonymous object and read each time result()
                // runs, so the same Call always repeats the same request.
                override fun result(): T =
                    util.getStatusFromJson(
                        kernel.v10fileConnectorFileGet(
                            local, remote, mount, key, idProgressListener),
                        baseStatusClass)
            }

    fun fileGetMeta(remote: String, mount: String): Call<BaseStatus> {
        return fileGetMeta(remote, mount, BaseStatus::class.java)
    }

    /**
     * Unlike fileGet, this takes no local path or key; only remote, mount and the progress
     * listener reach the kernel.
     */
    fun <T : BaseStatus> fileGetMeta(remote: String, mount: String, baseStatusClass: Class<T>): Call<T> =
            object : HyperHiveCall<T>(kernel, service, state) {
                override fun result(): T = util.getStatusFromJson(
                        kernel.v10fileConnectorFileGetMeta(remote, mount, idProgressListener), baseStatusClass)
            }

    @JvmOverloads
    fun filePut(
        local: String,
        remote: String,
        mount: String,
        key: String = ""
    ): Call<BaseStatus> {
        return filePut(local, remote, mount, BaseStatus::class.java, key)
    }

    /**
     * Uses the same argument order as fileGet (local, remote, mount, key), so swapping local and
     * remote here changes which side is treated as source.
     */
    @JvmOverloads
    fun <T : BaseStatus> filePut(
        local: String,
        remote: String,
        mount: String,
        baseStatusClass: Class<T>,
        key: String = ""
    ): Call<T> = object : HyperHiveCall<T>(kernel, service, state) {
                override fun result(): T =
                        util.getStatusFromJson(
                            kernel.v10fileConnectorFilePut(
                                local, remote, mount, key, idProgressListener),
                            baseStatusClass)
            }

    fun fileDelete(remote: String, mount: String): Call<BaseStatus> {
        return fileDelete(remote, mount, BaseStatus::class.java)
    }

    /**
     * The status shape is chosen by baseStatusClass, as in the other status calls; the overload
     * above fixes it to BaseStatus.
     */
    fun <T : BaseStatus> fileDelete(remote: String, mount: String, baseStatusClass: Class<T>): Call<T> =
            object : HyperHiveCall<T>(kernel, service, state) {
                override fun result(): T =
                        util.getStatusFromJson(
                                kernel.v10fileConnectorFileDel(remote, mount, idProgressListener), baseStatusClass)
            }

    fun directoryGet(remote: String, mount: String): Call<BaseStatus> {
        return directoryGet(remote, mount, BaseStatus::class.java)
    }

    fun <T : BaseStatus> directoryGet(remote: String, mount: String, baseStatusClass: Class<T>): Call<T> =
        object : HyperHiveCall<T>(kernel, service, state) {
            // The third kernel argument is fixed at 1 for every listing, so callers of this API
            // cannot change it.
            override fun result(): T =
                    util.getStatusFromJson(
                        kernel.v10fileConnectorDirectoryGet(
                            remote, mount, 1, idProgressListener),
                        baseStatusClass)
        }

    /**
     * The four fileDecrypt overloads differ by argument types. The source is a path String or a
     * ByteArray, and the call returns Boolean when given a target path and ByteArray when it is
     * not.
     */
    fun fileDecrypt(from: String, to: String, key: String): Call<Boolean> =
            object : HyperHiveCall<Boolean>(kernel, service, state) {
                override fun result(): Boolean = kernel.v10fileConnectorDecryptToFile(from, to, key)
            }

    fun fileDecrypt(from: String, key: String): Call<ByteArray> = object : HyperHiveCall<ByteArray>(kernel, service, state) {
        override fun result(): ByteArray = kernel.v10fileConnectorDecryptToByteArray(from, key)
    }

    fun fileDecrypt(from: ByteArray, to: String, key: String): Call<Boolean> =
        object : HyperHiveCall<Boolean>(kernel, service, state) {
            override fun result(): Boolean = kernel.v10fileConnectorDecryptByteArrayToFile(from, to, key)
        }

    fun fileDecrypt(from: ByteArray, key: String): Call<ByteArray> = object : HyperHiveCall<ByteArray>(kernel, service, state) {
        override fun result(): ByteArray = kernel.v10fileConnectorDecryptByteArrayToByteArray(from, key)
    }

    /**
     * The Boolean comes straight from the kernel, with no JSON status parsing.
     */
    fun fileCheckKey(path: String, key: String): Call<Boolean> = object : HyperHiveCall<Boolean>(kernel, service, state) {
        override fun result(): Boolean = kernel.v10fileConnectorCheckPassword(path, key)
    }

    /**
     * The four fileEncrypt overloads mirror fileDecrypt: a String or ByteArray source, with a
     * Boolean result when writing to a target path.
     */
    fun fileEncrypt(from: String, to: String, key: String): Call<Boolean> = object : HyperHiveCall<Boolean>(kernel, service, state) {
        override fun result(): Boolean = kernel.v10fileConnectorCryptToFile(from, to, key)
    }

    fun fileEncrypt(from: ByteArray, to: String, key: String): Call<Boolean> = object : HyperHiveCall<Boolean>(kernel, service, state) {
        override fun result(): Boolean = kernel.v10fileConnectorCryptFromByteArray(from, to, key)
    }

    fun fileEncrypt(from: String, key: String): Call<ByteArray> = object : HyperHiveCall<ByteArray>(kernel, service, state) {
        override fun result(): ByteArray = kernel.v10fileConnectorCryptToByteArray(from, key)
    }

    /**
     * This is the only encrypt form that involves no file path; both the input and the result stay
     * in memory.
     */
    fun fileEncrypt(from: ByteArray, key: String): Call<ByteArray> = object : HyperHiveCall<ByteArray>(kernel, service, state) {
        override fun result(): ByteArray = kernel.v10fileConnectorCryptFromByteArrayToByteArray(from, key)
    }
}
