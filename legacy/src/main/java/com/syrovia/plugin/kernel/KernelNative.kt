/*
 * Binds the kernel contracts to a native library. A single object extends Kernel, implements every
 * listed kernel interface, and declares nearly all of their operations as external functions whose
 * bodies come from the library loaded in init. An object's initializer runs on first access, so
 * the library load is attempted before any external function on it can be reached. Parameters such
 * as headers, args and topic lists cross the boundary as strings, and results come back as a
 * String, Boolean or ByteArray. A small Kotlin-side registry hands out Long ids for progress
 * listeners and routes progress messages to them by id; that registry and the methods built on it
 * are marked deprecated.
 */
package com.syrovia.plugin.kernel

import com.syrovia.plugin.api.ProgressCallListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.kernel.DataKernel
import ru.zallanix.fmp.contract.kernel.DatabaseKernel
import ru.zallanix.fmp.contract.kernel.FMPKernel
import ru.zallanix.fmp.contract.kernel.FileKernel
import ru.zallanix.fmp.contract.kernel.LogKernel
import ru.zallanix.fmp.contract.kernel.PushKernel
import ru.zallanix.fmp.contract.kernel.QueryKernel
import ru.zallanix.fmp.contract.kernel.RequestKernel
import ru.zallanix.fmp.contract.kernel.ResourceKernel
import ru.zallanix.fmp.contract.kernel.TableKernel
import ru.zallanix.fmp.contract.kernel.TransactionKernel
import ru.zallanix.fmp.contract.kernel.UserKernel
import ru.zallanix.fmp.contract.kernel.UtilKernel

/**
 * Being an object, it has one instance per class loader, so the loaded library and the listener
 * registry are shared by every caller.
 */
object KernelNative : Kernel(),
        DataKernel,
        DatabaseKernel,
        FMPKernel,
        FileKernel,
        LogKernel,
        PushKernel,
        QueryKernel,
        RequestKernel,
        ResourceKernel,
        TableKernel,
        TransactionKernel,
        UserKernel,
        UtilKernel {

    /**
     * Runs once, on first access to the object. The message is logged before loadLibrary, so the
     * log records the attempt even when loading goes wrong.
     */
    init {
        try {
            with(Util) { this@KernelNative.log("init()") }
            // Loads the library named hhive from the platform library path. The external functions
            // below bind to symbols in it, and calling one that is not bound throws
            // UnsatisfiedLinkError.
            System.loadLibrary("hhive")
        } catch (e: Exception) {
            // An Exception here is logged and not rethrown, so the object still finishes
            // initializing. Later external calls then depend on whether the library actually got
            // loaded.
            with(Util) { this@KernelNative.log("error loading core library", e) }
        }
    }

    // Устаревший код
    @Deprecated("Async API is deprecated")
    private val idCounter = AtomicLong(0)
    /**
     * Kotlin runs property initializers and init blocks in declaration order. This map and the
     * counter above are therefore assigned only after init has finished, and code added to init
     * must not read them.
     */
    @Deprecated("Async API is deprecated")
    private val progressListenerMap: MutableMap<Long, ProgressCallListener> = ConcurrentHashMap()

    /**
     * Encrypt and decrypt with a string key, taking the source as an in-memory ByteArray. Each
     * operation either writes to the path in to and returns a Boolean, or returns the result as a
     * ByteArray.
     */
    override external fun v10fileConnectorDecryptByteArrayToFile(from: ByteArray, to: String, key: String): Boolean

    override external fun v10fileConnectorDecryptByteArrayToByteArray(from: ByteArray, key: String): ByteArray

    override external fun v10fileConnectorCryptFromByteArray(from: ByteArray, to: String, key: String): Boolean

    override external fun v10fileConnectorCryptFromByteArrayToByteArray(from: ByteArray, key: String): ByteArray

    /**
     * idProgressListener is a plain Long handed to native code. Ids returned by addListener are
     * the only values that onChangeProgress can route on the Kotlin side.
     */
    override external fun query(databasePath: String, query: String, idProgressListener: Long): String

    /**
     * openBase, reKeyBase and closeBase each name the database by the same kind of path string
     * that query takes, and each reports its outcome as a Boolean.
     */
    override external fun openBase(databasePath: String, key: String): Boolean

    override external fun reKeyBase(databasePath: String, newKey: String): Boolean

    override external fun closeBase(databasePath: String): Boolean

    override external fun getTablesName(database: String, resourceName: String, params: String, idProgressListener: Long): String

    override external fun dropCache(database: String, resourceName: String, params: String, idProgressListener: Long): String

    /**
     * TLS settings for the native side: one call switches certificate checks on or off, the other
     * passes a path to a PEM file.
     */
    override external fun setSslChecks(enable: Boolean): Boolean

    override external fun caPemFilePath(path: String)

    /**
     * Counterparts of the ByteArray crypt functions above, but the source is a file path. The
     * password check takes a path and a key and answers with a Boolean.
     */
    override external fun v10fileConnectorCheckPassword(filePath: String, key: String): Boolean

    override external fun v10fileConnectorDecryptToFile(from: String, to: String, key: String): Boolean

    override external fun v10fileConnectorDecryptToByteArray(from: String, key: String): ByteArray

    override external fun v10fileConnectorCryptToFile(from: String, to: String, key: String): Boolean

    override external fun v10fileConnectorCryptToByteArray(from: String, key: String): ByteArray

    /**
     * File operations addressed by a mount name plus a file name. Each returns a String, and each
     * that reports progress takes a listener id as its last argument.
     */
    override external fun v10fileConnectorFileGet(fileNameTo: String, fileNameFrom: String, mountName: String, key: String, idProgressListener: Long): String

    override external fun v10fileConnectorFileGetMeta(fileName: String, mountName: String, idProgressListener: Long): String

    override external fun v10fileConnectorFilePut(fileNameFrom: String, fileNameTo: String, mount: String, key: String, idProgressListener: Long): String

    override external fun v10fileConnectorFileDel(fileName: String, mountName: String, idProgressListener: Long): String

    /**
     * depth is passed through unchanged as an Int; its meaning is left to the native
     * implementation.
     */
    override external fun v10fileConnectorDirectoryGet(directoryName: String, mountName: String, depth: Int, idProgressListener: Long): String

    override external fun v10fileConnectorRekeyFile(path: String, oldKey: String, newKey: String): Boolean

    /**
     * Logging configuration is split across several calls: enabling, level, output type and a base
     * name for initLogging, all stored on the native side.
     */
    override external fun setLogEnabled(state: Boolean)

    override external fun setLogLevel(logLevel: Int)

    override external fun initLogging(baseName: String): Boolean

    override external fun logTrace(message: String)

    override external fun logWarning(message: String)

    override external fun logFatal(message: String)

    override external fun setLogOutputType(type: Int)

    /**
     * headers, retryCount and retryIntervalSec are the same values HttpCallParams holds: its
     * defaults are 10 retries and 10 as the interval, which it documents as seconds. The
     * non-schedule variant also takes a cleanUp flag.
     */
    override external fun syncLogsSchedule(headers: String, retryCount: Int, retryIntervalSec: Int, idProgressListener: Long): String

    override external fun syncLogs(cleanUp: Boolean, headers: String, retryCount: Int, retryIntervalSec: Int, idProgressListener: Long): String

    /**
     * Topic and token arguments are single strings. The subscribe, unsubscribe and remove calls
     * take a whole list as one string rather than as separate arguments.
     */
    override external fun subscribeTopicsNative(topicsJson: String, idProgressListener: Long): String

    override external fun unsubscribeTopicsNative(topicsJson: String, idProgressListener: Long): String

    override external fun pushNativeTopics(idProgressListener: Long): String

    override external fun pushNativeTokens(idProgressListener: Long): String

    override external fun pushNativeTokenAdd(token: String, idProgressListener: Long): String

    override external fun pushNativeTokensRemove(tokensJson: String, idProgressListener: Long): String

    override external fun setDownloadPath(path: String)

    override external fun setUseDownload(state: Boolean)

    /**
     * The retry variant keeps resource, withCache, transactionID, database, retry settings and
     * fileName, but drops data, headers and args. A retry is identified by the transaction id, not
     * by the original payload.
     */
    override external fun v6TableStream(resource: String, withCache: Boolean, transactionID: String, data: String, database: String, headers: String, callbackId: Long, retryCount: Int, retryIntervalSec: Int, fileName: String, args: String): String

    override external fun v6RetryTableStream(resource: String, withCache: Boolean, transactionID: String, database: String, callbackId: Long, retryCount: Int, retryIntervalSec: Int, fileName: String): String

    override external fun v6DeltaStream(resource: String, withCache: Boolean, data: String, database: String, headers: String, callbackId: Long, retryCount: Int, retryIntervalSec: Int, fileName: String, args: String): String

    /**
     * Same split as the table stream: v6RetryRequest needs only the resource, transactionID,
     * listener id, retry settings and fileName.
     */
    override external fun v6Request(resource: String, transactionID: String, data: String, database: String, jsonMapHeaders: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int, fileName: String, jsonMapArgs: String): String

    override external fun v6RetryRequest(resource: String, transactionID: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int, fileName: String): String

    /**
     * All eight web calls share one signature. The HTTP method is chosen by which function is
     * called, not by a parameter.
     */
    override external fun webGet(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    override external fun webPost(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    override external fun webTrace(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    override external fun webHead(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    override external fun webPut(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    override external fun webDel(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    override external fun webPatch(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    override external fun webOptions(resource: String, headers: String, args: String, retryCount: Int, retryIntervalSec: Int, callbackId: Long): String

    /**
     * Unlike most calls here, v6Resources receives a password alongside the database name.
     */
    override external fun v6Resources(database: String, password: String, jsonMapHeaders: String, idProgressListener: Long): String

    override external fun getAllTransactions(resource: String, idProgressListener: Long): String

    override external fun deleteTransaction(resource: String, transactionId: String, idProgressListener: Long): String

    /**
     * Takes no arguments and returns nothing, so it gives no result for a caller to check.
     */
    override external fun unAuth()

    /**
     * authWithChangePassword below takes the same identity fields plus the new password and its
     * confirmation. Both return a String.
     */
    override external fun auth(vAPI: String, baseUrl: String, login: String, password: String, device: String, environment: String, project: String, app: String, jsonMapHeaders: String, idProgressListener: Long): String

    override external fun authWithChangePassword(vApi: String, baseUrl: String, login: String, password: String, device: String, env: String, project: String, app: String, newPass: String, confirmNewPass: String, headers: String, callbackId: Long): String

    override external fun connectionStatus(baseUrl: String, callbackId: Long): String

    /**
     * Returns the native core version as a String, with depth passed through unchanged.
     */
    override external fun getCoreVersion(depth: Int): String

    /**
     * These deprecated groups (state, WebDAV, DSS) still have live native bindings. Removing a
     * declaration drops only the Kotlin entry point.
     */
    @Deprecated("State API is deprecated")
    override external fun v6State(): String

    @Deprecated("State API is deprecated")
    override external fun v6SetState(state: String): Boolean

    @Deprecated("WebDAV API is deprecated")
    override external fun v6webdavPut(fileName: String, resource: String, headers: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int): String

    @Deprecated("WebDAV API is deprecated")
    override external fun v6webdavGet(fileName: String, resource: String, data: String, headers: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int): String

    @Deprecated("WebDAV API is deprecated")
    override external fun v6webdavDelete(resource: String, data: String, headers: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int): String

    @Deprecated("WebDAV API is deprecated")
    override external fun v6webdavMkCol(resource: String, data: String, headers: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int): String

    @Deprecated("WebDAV API is deprecated")
    override external fun v6webdavPropFind(resource: String, data: String, headers: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int): String

    @Deprecated("WebDAV API is deprecated")
    override external fun v6webdavOptions(resource: String, data: String, headers: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int): String

    @Deprecated("WebDAV API is deprecated")
    override external fun v6head(resource: String, data: String, headers: String, idProgressListener: Long, retryCount: Int, retryIntervalSec: Int): String

    @Deprecated("DSS API is deprecated")
    override external fun dssCertificates(password: String, idProgressListener: Long): String

    @Deprecated("DSS API is deprecated")
    override external fun dssSigns(idProgressListener: Long): String

    @Deprecated("DSS API is deprecated")
    override external fun dssRemove(signId: Long, idProgressListener: Long): String

    @Deprecated("DSS API is deprecated")
    override external fun dssSign(resource: String, table: String, params: String, column: String, rowId: String, password: String, certificateId: String, certificatePin: String, idProgressListener: Long): String

    /**
     * Looks up the listener registered under id and forwards the same message and id to it. If
     * none is registered the result is false, for example after removeListener, or for id 0, which
     * addListener never hands out.
     */
    @Deprecated("Async API is deprecated")
    override fun onChangeProgress(message: String, id: Long): Boolean {
        val currentListener = progressListenerMap[id]
        return currentListener?.onChangeProgress(message, id) ?: false
    }

    @Deprecated("Async API is deprecated")
    override fun addListener(progressCallListener: ProgressCallListener): Long {
        // incrementAndGet starts from 0, so the first id is 1, then 2, 3 and so on. Ids are not
        // reused after removal, and the atomic counter with the concurrent map lets several
        // threads register at once.
        val id = idCounter.incrementAndGet()
        progressListenerMap[id] = progressCallListener
        return id
    }

    @Deprecated("Async API is deprecated")
    override fun removeListener(id: Long) {
        // Removing an unknown or already removed id does nothing. After removal, progress for that
        // id yields false.
        progressListenerMap.remove(id)
    }

    /**
     * Async counterparts of the stream and request calls. They return a FutureWrapper instead of a
     * String and take no listener or callback id.
     */
    @Deprecated("Async API is deprecated")
    override external fun tableStreamAsync(resource: String, withCache: Boolean, transactionID: String, data: String, database: String, headers: String, retryCount: Int, retryIntervalSec: Int, fileName: String, args: String): FutureWrapper

    @Deprecated("Async API is deprecated")
    override external fun retryTableStreamAsync(resource: String, withCache: Boolean, transactionID: String, database: String, retryCount: Int, retryIntervalSec: Int, fileName: String): FutureWrapper

    @Deprecated("Async API is deprecated")
    override external fun deltaStreamAsync(resource: String, withCache: Boolean, data: String, database: String, headers: String, retryCount: Int, retryIntervalSec: Int, fileName: String, args: String): FutureWrapper

    @Deprecated("Async API is deprecated")
    override external fun requestAsync(resource: String, transactionID: String, data: String, database: String, headers: String, retryCount: Int, retryIntervalSec: Int, fileName: String, args: String): FutureWrapper

    @Deprecated("Async API is deprecated")
    override external fun retryRequestAsync(resource: String, transactionID: String, retryCount: Int, retryIntervalSec: Int, fileName: String): FutureWrapper
}
