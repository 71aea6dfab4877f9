/*
 * Exposes the kernel's v6 request, delta-stream, table-stream, retry and raw HTTP operations as
 * HyperHiveCall objects whose result() does the work only when the call executes. Public overloads
 * wrap each operation in an anonymous call. Private helpers pick defaults for null parameters,
 * fill an empty database path from state, and forward the fields of the call-params object to the
 * matching kernel method. Typed overloads parse the returned JSON string into the requested
 * BaseStatus subclass through util. The request helpers, connectionStatus(Class) and the typed
 * stream overloads pass the raw result to checkErrorIfNeeded, which reports non-ok statuses to the
 * listener set by setRequestErrorListener.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syrovia.plugin.api.callparams.DeltaStreamCallParams;
import com.syrovia.plugin.api.callparams.HttpCallParams;
import com.syrovia.plugin.api.callparams.RequestCallParams;
import com.syrovia.plugin.api.callparams.TableCallParams;
import com.syrovia.plugin.api.callparams.TableStreamCallParams;
import com.syrovia.plugin.api.callparams.WebCallParams;
import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;

import java.util.concurrent.ExecutorService;

public class RequestAPI extends HyperHiveAPIScope {

    /**
     * Sentinel value -1 that idProgressListener starts at.
     */
    private static final long NO_ID = -1;
    /**
     * Fallback used when a RequestCallParams argument is null, built once from state; web(String)
     * passes it explicitly, and the two stream defaults below are derived from it.
     */
    private final RequestCallParams defaultCallParams;
    /**
     * Optional; while it is null, checkErrorIfNeeded skips parsing entirely, so no status is built
     * and nothing is reported.
     */
    private RequestErrorListener requestErrorListener;
    /**
     * Shared default for delta streams called with null params; getDeltaStream may set its
     * database path in place, so that change stays for every later call that uses it.
     */
    private DeltaStreamCallParams defaultDeltaStreamCallParams;
    /**
     * Shared default for table streams and their retries; like the delta default, its database
     * path can be filled in place and the change persists.
     */
    private TableStreamCallParams defaultTableStreamCallParams;

    /**
     * Forwarded straight to the kernel; this class keeps no copy of the setting.
     */
    public void setUseDownload(boolean state) {
        kernel.setUseDownload(state);
    }

    public void setDownloadPath(String path) {
        kernel.setDownloadPath(path);
    }

    /**
     * Every constant has its own case in http(), each mapped to the kernel web method of the same
     * verb.
     */
    public enum HttpMethod {
        GET,
        POST,
        TRACE,
        HEAD,
        PUT,
        DELETE,
        PATCH,
        OPTIONS
    }

    /**
     * Starts at NO_ID, that is -1.
     */
    private long idProgressListener = NO_ID;

    RequestAPI(@NonNull HyperHiveState state,
               @NonNull Kernel kernel,
               @NonNull Context applicationContext,
               @NonNull Util util,
               @NonNull ExecutorService executorService) {
        super(state, kernel, applicationContext, util, executorService);
        // Created before the two stream defaults because both are derived from it, each given the
        // state's default database path.
        defaultCallParams = new RequestCallParams(state);

        defaultDeltaStreamCallParams = defaultCallParams.createDeltaStreamCallParams(state.getDbPathDefault());
        defaultTableStreamCallParams = defaultCallParams.createTableStreamCallParams(state.getDbPathDefault());
    }

    /**
     * Untyped form: returns the raw kernel string; nothing runs until the call executes, and a
     * null requestCallParams is replaced by the default at that time.
     */
    public HyperHiveCall<String> request(@NonNull final String resourceName, final RequestCallParams requestCallParams) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                return RequestAPI.this.request(resourceName, requestCallParams, getIdProgressListener());
            }
        };
    }

    /**
     * Runs connectionStatus() synchronously inside this call's result(), reports a non-ok status
     * to the listener, then parses the same string into tClass.
     */
    public <T extends BaseStatus> HyperHiveCall<T> connectionStatus(final Class<T> tClass) {
        return new HyperHiveCall<T>() {
            @Override
            protected T result() {
                String status = RequestAPI.this.connectionStatus().execute();
                RequestAPI.this.checkErrorIfNeeded(status);
                return RequestAPI.this.util.getStatusFromJson(status, tClass);
            }
        };
    }

    public HyperHiveCall<String> connectionStatus() {
        return new HyperHiveCall<String>() {
            @Override
            protected String result() {
                // Queries the kernel with the state's v6 base URL; this untyped form returns the
                // raw string without the error check.
                return RequestAPI.this.kernel.connectionStatus(RequestAPI.this.state.getBaseUrlV6(), getIdProgressListener());
            }
        };
    }

    /**
     * Возвращает ID листнера прогресса
     *
     * @return id
     */
    public long getIdProgressListener() {
        return idProgressListener;
    }

    /**
     * Typed form: the raw string from the private request is checked for errors and then parsed
     * into tClass by util.
     */
    public <T extends BaseStatus> HyperHiveCall<T> request(@NonNull final String resourceName, final RequestCallParams requestCallParams, final Class<T> tClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = RequestAPI.this.request(resourceName, requestCallParams, getIdProgressListener());
                RequestAPI.this.checkErrorIfNeeded(res);
                return RequestAPI.this.util.getStatusFromJson(res, tClass);
            }
        };
    }

    /**
     * Central v6 request: a null params argument falls back to defaultCallParams, headers and args
     * are serialized to JSON through util, and the result is checked for errors before it is
     * returned. For example, request("orders", null, -1) sends the default params' transaction ID,
     * data, database path, retry count and interval with progress ID -1.
     */
    private String request(String resourceName, RequestCallParams requestCallParams, long progressListenerID) {
        if (requestCallParams == null) requestCallParams = defaultCallParams;
        String result = kernel.v6Request(resourceName,
                requestCallParams.getTransactionID(),
                requestCallParams.getData(),
                requestCallParams.getDataBasePath(),
                util.toJson(requestCallParams.getHeaders()),
                progressListenerID,
                requestCallParams.getRetryCount(),
                requestCallParams.getRetryIntervalSec(),
                requestCallParams.getFileName(),
                util.toJson(requestCallParams.getArgs()));

        checkErrorIfNeeded(result);
        return result;
    }

    /**
     * Untyped retry: returns the raw kernel string after the private helper's error check.
     */
    public HyperHiveCall<String> retryRequest(@NonNull final String resourceName, final RequestCallParams requestCallParams) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                return RequestAPI.this.retryRequest(resourceName, requestCallParams, getIdProgressListener());
            }
        };
    }


    public <T extends BaseStatus> HyperHiveCall<T> retryRequest(@NonNull final String resourceName, final RequestCallParams requestCallParams, final Class<T> tClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = RequestAPI.this.retryRequest(resourceName, requestCallParams, getIdProgressListener());
                RequestAPI.this.checkErrorIfNeeded(res);
                return RequestAPI.this.util.getStatusFromJson(res, tClass);
            }
        };
    }

    /**
     * Retry counterpart of request: only the transaction ID, progress ID, retry count, interval
     * and file name reach the kernel, with no data, headers, args or database path.
     */
    private String retryRequest(String resourceName, RequestCallParams requestCallParams, long progressListenerID) {
        if (requestCallParams == null) requestCallParams = defaultCallParams;
        String result = kernel.v6RetryRequest(resourceName,
                requestCallParams.getTransactionID(),
                progressListenerID,
                requestCallParams.getRetryCount(),
                requestCallParams.getRetryIntervalSec(),
                requestCallParams.getFileName());
        checkErrorIfNeeded(result);
        return result;
    }


    /**
     * Parses only when a listener is registered; for a status whose isOk() is false, it passes
     * both the raw JSON and the parsed BaseStatus to onError.
     */
    private void checkErrorIfNeeded(String result) {
        if (requestErrorListener != null) {
            BaseStatus baseStatus = util.getStatusFromJson(result, BaseStatus.class);
            if (!baseStatus.isOk()) {
                requestErrorListener.onError(result, baseStatus);
            }
        }
    }

    /**
     * Выполнить http запрос из web ядра
     *
     * @param resource адрес
     * @return результат
     */
    public Call<String> web(String resource) {
        // Uses the shared defaultCallParams object itself, not a fresh one.
        return request(resource, defaultCallParams);
    }

    public Call<String> web(String resource, WebCallParams webCallParams) {
        // WebCallParams are converted into a RequestCallParams bound to state, so web calls go
        // through the same v6 request path and error check.
        RequestCallParams requestCallParams = new RequestCallParams(webCallParams, state);
        return request(resource, requestCallParams);
    }

    public <T extends BaseStatus> Call<T> web(String resource, WebCallParams webCallParams, Class<T> tClass) {
        RequestCallParams requestCallParams = new RequestCallParams(webCallParams, state);
        return request(resource, requestCallParams, tClass);
    }

    /**
     * Dispatches on method inside result(), so url and params are read only when the call
     * executes; each branch passes the headers and args from params as they are, without the
     * util.toJson step the v6 paths apply.
     */
    public Call<String> http(final HttpMethod method, final String url, final HttpCallParams params) {
        return new HyperHiveCall<String>() {
            @Override
            protected String result() {
                switch (method) {
                    case GET:
                        return RequestAPI.this.kernel.webGet(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    case PUT:
                        return RequestAPI.this.kernel.webPut(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    case POST:
                        return RequestAPI.this.kernel.webPost(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    case DELETE:
                        return RequestAPI.this.kernel.webDel(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    case HEAD:
                        return RequestAPI.this.kernel.webHead(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    case OPTIONS:
                        return RequestAPI.this.kernel.webOptions(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    case PATCH:
                        return RequestAPI.this.kernel.webPatch(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    case TRACE:
                        return RequestAPI.this.kernel.webTrace(url, params.getHeaders(), params.getArgs(), params.getRetryCount(), params.getRetryIntervalSec(), getIdProgressListener());
                    // All eight HttpMethod constants have a case, so this text is returned only if
                    // a constant is added without a matching branch.
                    default:
                        return "FMP : http method not supported.";
                }
            }
        };
    }

    public <T extends BaseStatus> Call<T> http(final HttpMethod method, final String url, final HttpCallParams params, final Class<T> tClass) {
        return new HyperHiveCall<T>() {
            @Override
            protected T result() {
                // Executes the untyped http call inline and parses its string; this path does not
                // go through checkErrorIfNeeded.
                return RequestAPI.this.util.getStatusFromJson(RequestAPI.this.http(method, url, params).execute(), tClass);
            }
        };
    }

    /**
     * Выполнить запрос дельты из web ядра
     *
     * @param resource адрес
     * @return результат
     */
    public Call<String> deltaStream(String resource) {
        // Null defers the choice of params to execution time, when defaultDeltaStreamCallParams is
        // used.
        return deltaStream(resource, null);
    }

    /**
     * Выполнить запрос дельты из web ядра
     *
     * @param resource адрес
     * @return результат
     */
    public Call<String> deltaStream(final String resource, final DeltaStreamCallParams deltaStreamCallParams) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                // The default is chosen each time the call executes, not when the call object is
                // created.
                return RequestAPI.this.getDeltaStream(resource, deltaStreamCallParams == null ? RequestAPI.this.defaultDeltaStreamCallParams : deltaStreamCallParams, getIdProgressListener());
            }
        };
    }

    /**
     * Выполнить запрос дельты из web ядра
     *
     * @param resourceName адрес
     * @param tClass       класс, в который распарситься ответ
     * @return результат
     */
    public <T extends BaseStatus> Call<T> deltaStream(@NonNull final String resourceName, final DeltaStreamCallParams deltaStreamCallParams, final Class<T> tClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                // Null params resolve to the shared default, the listener is told about a non-ok
                // status, and the same string is then parsed into tClass.
                String result = RequestAPI.this.getDeltaStream(resourceName, deltaStreamCallParams == null ? RequestAPI.this.defaultDeltaStreamCallParams : deltaStreamCallParams, getIdProgressListener());
                RequestAPI.this.checkErrorIfNeeded(result);
                return RequestAPI.this.util.getStatusFromJson(result, tClass);
            }
        };
    }

    /**
     * Fills an empty database path with the state default by changing the passed params object,
     * then forwards its fields to v6DeltaStream. No transaction ID is sent, and args are the
     * literal empty JSON object "{}".
     */
    private String getDeltaStream(String resourceName, DeltaStreamCallParams deltaStreamCallParams, long idProgressListener) {
        if (TextUtils.isEmpty(deltaStreamCallParams.getDataBasePath()))
            deltaStreamCallParams.setDataBasePath(state.getDbPathDefault());

        return kernel.v6DeltaStream(
                resourceName,
                deltaStreamCallParams.isWithCache(),
                deltaStreamCallParams.getData(),
                deltaStreamCallParams.getDataBasePath(),
                util.toJson(deltaStreamCallParams.getHeaders()),
                idProgressListener,
                deltaStreamCallParams.getRetryCount(),
                deltaStreamCallParams.getRetryIntervalSec(),
                deltaStreamCallParams.getFileName(),
                "{}");
    }

    /**
     * Выполнить запрос таблицы из web ядра
     *
     * @param resource адрес
     * @return результат
     */
    public Call<String> tableStream(String resource) {
        // Passes the shared default explicitly; the two-argument form would also pick it for null.
        return tableStream(resource, defaultTableStreamCallParams);
    }

    /**
     * Выполнить запрос таблицы из web ядра
     *
     * @param resource адрес
     * @return результат
     */
    public Call<String> tableStream(final String resource, final TableStreamCallParams tableStreamCallParams) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                return RequestAPI.this.getTableStream(resource, tableStreamCallParams == null ? RequestAPI.this.defaultTableStreamCallParams : tableStreamCallParams, getIdProgressListener());
            }
        };
    }

    /**
     * Выполнить запрос таблицы из web ядра
     *
     * @param resource адрес
     * @param tClass   класс, в который распарситься ответ
     * @return результат
     */
    public <T extends BaseStatus> Call<T> tableStream(final String resource, final TableStreamCallParams tableStreamCallParams, final Class<T> tClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String result = RequestAPI.this.getTableStream(resource, tableStreamCallParams == null ? RequestAPI.this.defaultTableStreamCallParams : tableStreamCallParams, getIdProgressListener());
                RequestAPI.this.checkErrorIfNeeded(result);
                return RequestAPI.this.util.getStatusFromJson(result, tClass);
            }
        };
    }

    /**
     * Fills the path the same way as getDeltaStream, but a table stream also sends the transaction
     * ID and the serialized args.
     */
    private String getTableStream(String resourceName, TableStreamCallParams tableStreamCallParams, long idProgressListener) {
        if (TextUtils.isEmpty(tableStreamCallParams.getDataBasePath()))
            tableStreamCallParams.setDataBasePath(state.getDbPathDefault());

        return kernel.v6TableStream(
                resourceName,
                tableStreamCallParams.isWithCache(),
                tableStreamCallParams.getTransactionID(),
                tableStreamCallParams.getData(),
                tableStreamCallParams.getDataBasePath(),
                util.toJson(tableStreamCallParams.getHeaders()),
                idProgressListener,
                tableStreamCallParams.getRetryCount(),
                tableStreamCallParams.getRetryIntervalSec(),
                tableStreamCallParams.getFileName(),
                util.toJson(tableStreamCallParams.getArgs()));
    }

    /**
     * Повторить запрос  StreamTableFiles
     *
     * @param resource Удаленный/дополнительный путь
     * @return Результат
     */
    public Call<String> retryTableStream(String resource) {
        // Hands over the shared table-stream default, so any path filled in by the retry stays on
        // it.
        return retryTableStream(resource, defaultTableStreamCallParams);
    }

    /**
     * Повторить запрос  StreamTableFiles
     *
     * @param resource Удаленный/дополнительный путь
     * @return Результат
     */
    public Call<String> retryTableStream(final String resource, final TableStreamCallParams tableStreamCallParams) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                return RequestAPI.this.getRetryTableStream(resource, tableStreamCallParams == null ? RequestAPI.this.defaultTableStreamCallParams : tableStreamCallParams, getIdProgressListener());
            }
        };
    }

    /**
     * Повторить запрос  StreamTableFiles
     *
     * @param resource Удаленный/дополнительный путь
     * @return Результат
     */
    public <T extends BaseStatus> Call<T> retryTableStream(final String resource, final TableStreamCallParams tableStreamCallParams, final Class<T> tClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String result = RequestAPI.this.getRetryTableStream(resource, tableStreamCallParams == null ? RequestAPI.this.defaultTableStreamCallParams : tableStreamCallParams, getIdProgressListener());
                RequestAPI.this.checkErrorIfNeeded(result);
                return RequestAPI.this.util.getStatusFromJson(result, tClass);
            }
        };
    }

    /**
     * Retry of a table stream: the path default is applied the same way, and only the transaction
     * ID, cache flag, path, progress ID, retry settings and file name are sent, with no data,
     * headers or args.
     */
    private String getRetryTableStream(String resourceName, TableStreamCallParams tableStreamCallParams, long idProgressListener) {
        if (TextUtils.isEmpty(tableStreamCallParams.getDataBasePath()))
            tableStreamCallParams.setDataBasePath(state.getDbPathDefault());

        return kernel.v6RetryTableStream(
                resourceName,
                tableStreamCallParams.isWithCache(),
                tableStreamCallParams.getTransactionID(),
                tableStreamCallParams.getDataBasePath(),
                idProgressListener,
                tableStreamCallParams.getRetryCount(),
                tableStreamCallParams.getRetryIntervalSec(),
                tableStreamCallParams.getFileName());
    }

    /**
     * Выполнить запрос таблицы из web ядра
     *
     * @param resource адрес
     * @return результат
     */
    public Call<String> table(String resource, TableCallParams tableCallParams) {
        // TableCallParams are converted into RequestCallParams, so a table call is an ordinary v6
        // request rather than a table stream.
        RequestCallParams requestCallParams = new RequestCallParams(tableCallParams, state);
        return request(resource, requestCallParams);
    }

    /**
     * Выполнить запрос таблицы из web ядра.
     *
     * @param resource адрес
     * @return результат
     */
    public Call<String> table(String resource) {
        // Passes null TableCallParams, so the request params come from how the converting
        // constructor handles null.
        return table(resource, null);
    }

    /**
     * Выполнить запрос таблицы из web ядра.
     *
     * @param resource адрес
     * @param tClass   класс, в который распарситься ответ
     * @return результат
     */
    public <T extends BaseStatus> Call<T> table(String resource, TableCallParams tableCallParams, Class<T> tClass) {
        RequestCallParams requestCallParams = new RequestCallParams(tableCallParams, state);
        return request(resource, requestCallParams, tClass);
    }


    /**
     * Replaces any earlier listener; passing null turns error reporting off.
     */
    public void setRequestErrorListener(RequestErrorListener requestErrorListener) {
        this.requestErrorListener = requestErrorListener;
    }
}
