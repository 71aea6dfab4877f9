/*
 * Declares, without any implementation, the operations a kernel offers: opening, closing and
 * rekeying databases, logging setup, queries and authentication, table and delta streams,
 * HTTP-style web calls, file encryption and decryption, and async stream requests. Results come
 * back mostly as String or boolean, some as byte arrays. The five async methods return a
 * FutureWrapper handle. Because the class also implements ProgressCallListener and
 * ProgressCallPublisher, any Kernel can be passed where either interface is expected.
 * KernelNativeFactory is one KernelFactory, and it hands out KernelNative.INSTANCE.
 */
package com.syrovia.plugin.kernel;

import android.support.annotation.NonNull;

import com.syrovia.plugin.api.ProgressCallListener;
import com.syrovia.plugin.api.ProgressCallPublisher;

public abstract class Kernel implements ProgressCallListener, ProgressCallPublisher {

    //string
    public abstract String connectionStatus(String baseUrl, long callbackId);

    // Base
    public abstract boolean openBase(String dbPath, String dbKey);

    /**
     * Identifies the database by path alone; the key passed to openBase is not supplied again.
     */
    public abstract boolean closeBase(String dbPath);

    /**
     * Likewise receives the path and only the new key, never the old one.
     */
    public abstract boolean reKeyBase(String dbPath, String newDbKey);

    // Logs
    public abstract boolean initLogging(String stateIni);

    /**
     * Separate from initLogging, which takes a single state string and reports a boolean, while
     * these setters return nothing.
     */
    public abstract void setLogEnabled(boolean enabled);

    /**
     * Level and output type are raw ints with no constants or range declared here, so the accepted
     * values are set by the implementation.
     */
    public abstract void setLogLevel(int level);

    public abstract void setLogOutputType(int type);

    /**
     * The three severities share one shape: message text in, nothing out. A failed write cannot be
     * reported back through these calls.
     */
    public abstract void logTrace(String text);

    public abstract void logWarning(String text);

    public abstract void logFatal(String text);

    /**
     * Returns nothing, unlike setSslChecks below.
     */
    public abstract void caPemFilePath(String caPemPath);

    /**
     * The only set-style method here with a boolean result.
     */
    public abstract boolean setSslChecks(boolean val);

    //string
    public abstract String getCoreVersion(int value);

    //string
    public abstract String v6State();

    //bool
    public abstract boolean v6SetState(String value);

    //string
    public abstract String query(String sql, String dbName, long timeout);

    //string
    public abstract String auth(String scheme, String login, String password, String nonce, String cnonce, String nc, String qop, String uri, String response, long timeout);

    //string
    public abstract String authWithChangePassword(
            String scheme,
            String login,
            String password,
            String newPassword,
            String nonce,
            String cnonce,
            String nc,
            String qop,
            String uri,
            String response,
            String newResponse,
            long timeout);

    /**
     * Takes no arguments and returns nothing, whereas both auth methods take a timeout and return
     * a String.
     */
    public abstract void unAuth();

    //string
    public abstract String v6Resources(String dbName, String tableLike, String rememberMe, long timeout);

    //string
    public abstract String v6TableStream(String tableName, boolean withDecode, String dbName, String decodeDbName, String onFail, String subFail, long timeout, int v, int mode, String subMode, String token);

    //string
    public abstract String v6RetryTableStream(String dbName, boolean withDecode, String decodeDbName, String retryKey, long timeout, int v, int mode, String token);

    //string
    public abstract String v6DeltaStream(String tableName, boolean withDecode, String dbName, String decodeDbName, String onFail, long timeout, int v, int mode, String version, String token);

    //string
    public abstract String v6Request(
            @NonNull String method,
            @NonNull String httpGet,
            @NonNull String path,
            @NonNull String dbName,
            @NonNull String onFail,
            long timeout,
            int v,
            int mode,
            @NonNull String subMode,
            @NonNull String token);

    //string
    public abstract String v6RetryRequest(
            @NonNull String method,
            @NonNull String retryKey,
            long timeout,
            int v,
            int mode,
            @NonNull String token);

    //bool
    public abstract boolean v10fileConnectorRekeyFile(@NonNull String dbParams, @NonNull String rootPassword, @NonNull String sb);

    //string
    public abstract String webGet(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //string
    public abstract String webPost(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //string
    public abstract String webTrace(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //string
    public abstract String webHead(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //string
    public abstract String webPut(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //string
    public abstract String webDel(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //string
    public abstract String webPatch(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //string
    public abstract String webOptions(String resource, String headers, String args, int retryCount, int retryIntervalSec, long callbackId);

    //Deprecated string
    @Deprecated
    public abstract String v6webdavPut(String dbName, String ids, String encoding, long timeout, int ms, int v);

    //Deprecated string
    @Deprecated
    public abstract String v6webdavGet(String dbName, String ids, String encoding, String vc, long timeout, int ms, int v);

    //Deprecated string
    @Deprecated
    public abstract String v6webdavDelete(String resource, String data, String headers, long idProgressListener, int retryCount, int retryIntervalSec);

    //Deprecated string
    @Deprecated
    public abstract String v6webdavMkCol(String resource, String data, String headers, long idProgressListener, int retryCount, int retryIntervalSec);

    //Deprecated string
    @Deprecated
    public abstract String v6webdavPropFind(String resource, String data, String headers, long idProgressListener, int retryCount, int retryIntervalSec);

    //Deprecated string
    @Deprecated
    public abstract String v6webdavOptions(String resource, String data, String headers, long idProgressListener, int retryCount, int retryIntervalSec);

    //string
    public abstract String v6head(String resource, String data, String headers, long idProgressListener, int retryCount, int retryIntervalSec);

    //string
    public abstract String syncLogsSchedule(String collectUrl, int periodH, int maxSizeMb, long timeout);

    //string
    public abstract String syncLogs(boolean forcePush, String collectUrl, int periodH, int maxSizeMb, long timeout);

    //string
    public abstract String subscribeTopicsNative(String topicsJson, long idProgressListener);

    //string
    public abstract String unsubscribeTopicsNative(String topicsJson, long idProgressListener);

    //string
    public abstract String pushNativeTopics(long idProgressListener);

    //string
    public abstract String pushNativeTokens(long idProgressListener);

    //string
    public abstract String pushNativeTokenAdd(String token, long idProgressListener);

    //string
    public abstract String pushNativeTokensRemove(String token, long timeout);

    //string
    public abstract String dssCertificates(String urlReq, long timeout);

    //string
    public abstract String dssSign(String number, String host, String contentType, String value, String algorithm, String id, String receivers, String certificates, long timeout);

    //string
    public abstract String dssSigns(long idProgressListener);

    //string
    public abstract String dssRemove(long start, long timeout);

    //string
    public abstract String v10fileConnectorFileGet(String dbParams, String rootPassword, String ids, String path, long timeout);

    //string
    public abstract String v10fileConnectorFileGetMeta(String fileName, String mountName, long idProgressListener);

    //string
    public abstract String v10fileConnectorFilePut(String dbParams, String rootPassword, String password, String replaceEscape, long timeout);

    //string
    public abstract String v10fileConnectorFileDel(String fileName, String mountName, long idProgressListener);

    //string
    public abstract String v10fileConnectorDirectoryGet(String dbParams, String rootPassword, int forPath, long timeout);

    //bool
    public abstract boolean v10fileConnectorCheckPassword(String dbParams, String rootPassword);

    //void
    public abstract void setDownloadPath(String downloadPath);

    //void
    public abstract void setUseDownload(boolean val);

    //bool
    public abstract boolean v10fileConnectorDecryptToFile(String from, String to, String key);

    //buffer
    public abstract byte[] v10fileConnectorDecryptToByteArray(String path, String password);

    //bool
    public abstract boolean v10fileConnectorDecryptByteArrayToFile(byte[] from, String to, String key);

    //buffer
    public abstract byte[] v10fileConnectorDecryptByteArrayToByteArray(byte[] buffer, String password);

    //bool
    public abstract boolean v10fileConnectorCryptFromByteArray(byte[] from, String to, String key);

    //bool
    public abstract boolean v10fileConnectorCryptToFile(String from, String to, String key);

    //buffer
    public abstract byte[] v10fileConnectorCryptToByteArray(String path, String password);

    //buffer
    public abstract byte[] v10fileConnectorCryptFromByteArrayToByteArray(byte[] buffer, String password);

    //string
    public abstract String getAllTransactions(String fileName, long timeout);

    //string
    public abstract String deleteTransaction(String fileName, String data, long timeout);

    //string
    public abstract String getTablesName(String dbParams, String rootPassword, String depth, long timeout);

    //string
    public abstract String dropCache(String dbParams, String rootPassword, String module, long timeout);

    /**
     * The async variants take timeout as an int, where the synchronous stream methods take a long.
     * They return a FutureWrapper instead of a String, and that handle exposes native isReady,
     * getValue and dispose.
     */
    public abstract FutureWrapper tableStreamAsync(final String sql, final boolean hc, final String dbParams, final String rootPassword, final String callData, final String retryKey, final int timeout, final int ms, final String encoding, final String ttl);

    /**
     * Argument order differs from tableStreamAsync: dbParams comes first, while the boolean stays
     * in second place.
     */
    public abstract FutureWrapper retryTableStreamAsync(String dbParams, boolean hc, String rootPassword, String numClient, int timeout, int ms, String processingTime);

    /**
     * Follows tableStreamAsync's order without retryKey and encoding, and adds an interval string
     * after ttl.
     */
    public abstract FutureWrapper deltaStreamAsync(final String tableName, final boolean efficient, final String dbParams, final String rootPassword, final String callData, final int timeout, final int ms, final String ttl, final String interval);

    /**
     * Has no boolean flag, unlike the stream variants, and tryTimes is passed as a String rather
     * than a number.
     */
    public abstract FutureWrapper requestAsync(String tableName, String traffic, String dbParams, String rootPassword, String callData, int timeout, int ms, String ttl, String tryTimes);

    /**
     * Compared with requestAsync, drops dbParams, rootPassword, callData and ttl, keeping
     * tableName, traffic, timeout, ms and tryTimes.
     */
    public abstract FutureWrapper retryRequestAsync(String tableName, String traffic, int timeout, int ms, String tryTimes);
}
