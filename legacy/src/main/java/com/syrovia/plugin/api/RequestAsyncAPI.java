/*
 * Starts the same kernel operations as RequestAPI without wrapping them in a call object: each
 * method resolves its params at once, on the caller's thread, and returns the FutureWrapper
 * produced by the matching kernel async method. A null params argument falls back to defaults
 * built once in the constructor from state. An empty database path is filled with the state
 * default on the params object itself, so the defaults are shared and may be changed across calls.
 * No progress-listener ID is passed and no error listener is consulted; reading the result is left
 * to the holder of the FutureWrapper.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.syrovia.plugin.api.callparams.DeltaStreamCallParams;
import com.syrovia.plugin.api.callparams.RequestCallParams;
import com.syrovia.plugin.api.callparams.TableStreamCallParams;
import com.syrovia.plugin.kernel.FutureWrapper;
import com.syrovia.plugin.kernel.Kernel;

import java.util.concurrent.ExecutorService;

public class RequestAsyncAPI extends HyperHiveAPIScope {

    private static final String TAG = "RequestAsyncAPI";
    /**
     * Built once here; the two stream defaults are derived from it with the state's default
     * database path.
     */
    private final RequestCallParams defaultCallParams;
    private DeltaStreamCallParams defaultDeltaStreamCallParams;
    private TableStreamCallParams defaultTableStreamCallParams;

    RequestAsyncAPI(@NonNull HyperHiveState state,
                    @NonNull Kernel kernel,
                    @NonNull Context applicationContext,
                    @NonNull Util util,
                    @NonNull ExecutorService executorService) {
        super(state, kernel, applicationContext, util, executorService);
        defaultCallParams = new RequestCallParams(state);
        defaultDeltaStreamCallParams = defaultCallParams.createDeltaStreamCallParams(state.getDbPathDefault());
        defaultTableStreamCallParams = defaultCallParams.createTableStreamCallParams(state.getDbPathDefault());
    }

    public FutureWrapper tableStreamAsync(String resourceName) {
        // Hands over the shared default, so a path filled in here stays on it for later calls.
        return tableStreamAsync(resourceName, defaultTableStreamCallParams);
    }

    public FutureWrapper tableStreamAsync(String resourceName, TableStreamCallParams tableStreamCallParams) {

        // Params are resolved and their path filled before the kernel call, so the kernel receives
        // the final values at call time.
        TableStreamCallParams currentTableStreamCallParams = tableStreamCallParams == null ? defaultTableStreamCallParams : tableStreamCallParams;
        if (TextUtils.isEmpty(currentTableStreamCallParams.getDataBasePath()))
            currentTableStreamCallParams.setDataBasePath(state.getDbPathDefault());

        return kernel.tableStreamAsync(resourceName,
                currentTableStreamCallParams.isWithCache(),
                currentTableStreamCallParams.getTransactionID(),
                currentTableStreamCallParams.getData(),
                currentTableStreamCallParams.getDataBasePath(),
                util.toJson(currentTableStreamCallParams.getHeaders()),
                currentTableStreamCallParams.getRetryCount(),
                currentTableStreamCallParams.getRetryIntervalSec(),
                currentTableStreamCallParams.getFileName(),
                util.toJson(currentTableStreamCallParams.getArgs())
        );
    }

    /**
     * Sends only the transaction ID, cache flag, path, retry settings and file name; data, headers
     * and args are not part of a retry.
     */
    public FutureWrapper retryTableStreamAsync(String resourceName, TableStreamCallParams tableStreamCallParams) {
        TableStreamCallParams currentTableStreamCallParams = tableStreamCallParams == null ? defaultTableStreamCallParams : tableStreamCallParams;
        if (TextUtils.isEmpty(currentTableStreamCallParams.getDataBasePath()))
            currentTableStreamCallParams.setDataBasePath(state.getDbPathDefault());

        return kernel.retryTableStreamAsync(resourceName,
                currentTableStreamCallParams.isWithCache(),
                currentTableStreamCallParams.getTransactionID(),
                currentTableStreamCallParams.getDataBasePath(),
                currentTableStreamCallParams.getRetryCount(),
                currentTableStreamCallParams.getRetryIntervalSec(),
                currentTableStreamCallParams.getFileName());
    }


    public FutureWrapper deltaStreamAsync(String resourceName) {
        return deltaStreamAsync(resourceName, defaultDeltaStreamCallParams);
    }

    public FutureWrapper deltaStreamAsync(String resourceName, DeltaStreamCallParams deltaStreamCallParams) {
        DeltaStreamCallParams currentDeltaStreamCallParams = deltaStreamCallParams == null ? defaultDeltaStreamCallParams : deltaStreamCallParams;
        if (TextUtils.isEmpty(currentDeltaStreamCallParams.getDataBasePath()))
            currentDeltaStreamCallParams.setDataBasePath(state.getDbPathDefault());
        // Logs the parameter set at debug level, leaving out the request data and headers.
        Log.d(TAG, "deltaStreamAsync: |" + resourceName + "|" + currentDeltaStreamCallParams.isWithCache() + "|"
                + currentDeltaStreamCallParams.getDataBasePath() + "|"
                + currentDeltaStreamCallParams.getRetryCount() + "|"
                + currentDeltaStreamCallParams.getRetryIntervalSec() + "|"
                + currentDeltaStreamCallParams.getFileName() + "|"
        );

        // The synchronous delta stream sends "{}" as args, but here the args are an empty string.
        return kernel.deltaStreamAsync(resourceName,
                currentDeltaStreamCallParams.isWithCache(),
                currentDeltaStreamCallParams.getData(),
                currentDeltaStreamCallParams.getDataBasePath(),
                util.toJson(currentDeltaStreamCallParams.getHeaders()),
                currentDeltaStreamCallParams.getRetryCount(),
                currentDeltaStreamCallParams.getRetryIntervalSec(),
                currentDeltaStreamCallParams.getFileName(),
                ""
        );
    }

    public FutureWrapper requestAsync(String resourceName) {
        return requestAsync(resourceName, defaultCallParams);
    }

    /**
     * Resolves the params and fills the path in the same way as the stream methods, then
     * serializes headers and args to JSON through util.
     */
    public FutureWrapper requestAsync(String resourceName, RequestCallParams requestCallParams) {
        RequestCallParams currentRequestCallParams = requestCallParams == null ? defaultCallParams : requestCallParams;
        if (TextUtils.isEmpty(currentRequestCallParams.getDataBasePath()))
            currentRequestCallParams.setDataBasePath(state.getDbPathDefault());

        return kernel.requestAsync(resourceName,
                currentRequestCallParams.getTransactionID(),
                currentRequestCallParams.getData(),
                currentRequestCallParams.getDataBasePath(),
                util.toJson(currentRequestCallParams.getHeaders()),
                currentRequestCallParams.getRetryCount(),
                currentRequestCallParams.getRetryIntervalSec(),
                currentRequestCallParams.getFileName(),
                util.toJson(currentRequestCallParams.getArgs()));
    }

    /**
     * Only the transaction ID, retry count, interval and file name reach the kernel.
     */
    public FutureWrapper retryRequestAsync(String resourceName, RequestCallParams requestCallParams) {
        RequestCallParams currentRequestCallParams = requestCallParams == null ? defaultCallParams : requestCallParams;
        if (TextUtils.isEmpty(currentRequestCallParams.getDataBasePath()))
            currentRequestCallParams.setDataBasePath(state.getDbPathDefault());
        return kernel.retryRequestAsync(resourceName,
                currentRequestCallParams.getTransactionID(),
                currentRequestCallParams.getRetryCount(),
                currentRequestCallParams.getRetryIntervalSec(),
                currentRequestCallParams.getFileName());
    }
}
