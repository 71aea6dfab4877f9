/*
 * Brings the different per-call option objects into one request description. Each constructor maps
 * one source type onto the common fields and takes retry count and interval from HyperHiveState
 * when the source is null; only the CRUD and plain-data constructors also fill in the default
 * database path. The two factory methods then turn a finished request into stream parameter
 * objects, again substituting a default path when none was set.
 */
package com.syrovia.plugin.api.callparams;

import android.support.annotation.NonNull;

import com.syrovia.plugin.api.HyperHiveState;

import java.util.Map;

public class RequestCallParams {
    private Map<String,String> headers;
    private String data = "";
    private String dataBasePath = "";
    private int retryCount;
    private int retryIntervalSec;
    private String fileName = "";
    private Map<String, String> args;

    /**
     * No constructor sets this; it stays empty until setTransactionID is called.
     */
    private String transactionID = "";



    /**
     * With a null source only the retry defaults come from dbState, leaving data and path empty
     * and headers and args null. dbState is read only in that branch; otherwise every value,
     * including zero retries, is copied as given.
     */
    public RequestCallParams(TableCallParams tableCallParams, HyperHiveState dbState){
        if(tableCallParams == null){
            this.retryCount = dbState.getDefaultRetryCount();
            this.retryIntervalSec = dbState.getDefaultRetryIntervalSec();
            return;
        }

        this.data = tableCallParams.getData();
        this.headers = tableCallParams.getHeaders();
        this.retryCount = tableCallParams.getRetryCount();
        this.retryIntervalSec = tableCallParams.getRetryIntervalSec();
        this.fileName = tableCallParams.getFileName();
        this.args = tableCallParams.getArgs();

    }

    /**
     * Same as the table variant but without args, since DeltaCallParams has none; the path stays
     * empty.
     */
    public RequestCallParams(DeltaCallParams deltaCallParams, HyperHiveState dbState){
        if(deltaCallParams == null){
            this.retryCount = dbState.getDefaultRetryCount();
            this.retryIntervalSec = dbState.getDefaultRetryIntervalSec();
            return;
        }

        this.data = deltaCallParams.getData();
        this.headers = deltaCallParams.getHeaders();
        this.retryCount = deltaCallParams.getRetryCount();
        this.retryIntervalSec = deltaCallParams.getRetryIntervalSec();
        this.fileName = deltaCallParams.getFileName();

    }

    /**
     * For a null source the default path is taken along with the retry defaults. dbState is also
     * read when the source's path is empty, so it is needed whenever either of those cases can
     * occur.
     */
    public RequestCallParams(CrudCallParams crudCallParams, HyperHiveState dbState){
        if(crudCallParams == null){
            this.dataBasePath = dbState.getDbPathDefault();
            this.retryCount = dbState.getDefaultRetryCount();
            this.retryIntervalSec = dbState.getDefaultRetryIntervalSec();
            return;
        }

        this.dataBasePath = crudCallParams.getDataBasePath();

        this.headers = crudCallParams.getHeaders();
        this.retryCount = crudCallParams.getRetryCount();
        this.retryIntervalSec = crudCallParams.getRetryIntervalSec();
        this.fileName = crudCallParams.getFileName();

        //пустой путь к БД заменяется путём по умолчанию
        if(dataBasePath.isEmpty())
            this.dataBasePath = dbState.getDbPathDefault();

    }

    /**
     * Like the delta variant: data, headers, retries and file name are copied and the path stays
     * empty.
     */
    public RequestCallParams(WebCallParams webCallParams, HyperHiveState dbState){
        if(webCallParams == null){
            this.retryCount = dbState.getDefaultRetryCount();
            this.retryIntervalSec = dbState.getDefaultRetryIntervalSec();
            return;
        }

        this.data = webCallParams.getData();

        this.headers = webCallParams.getHeaders();
        this.retryCount = webCallParams.getRetryCount();
        this.retryIntervalSec = webCallParams.getRetryIntervalSec();
        this.fileName = webCallParams.getFileName();

    }

    /**
     * Takes only the retry defaults from dbState; unlike the String constructor, the path stays
     * empty.
     */
    public RequestCallParams(HyperHiveState dbState){
        this.retryCount = dbState.getDefaultRetryCount();
        this.retryIntervalSec = dbState.getDefaultRetryIntervalSec();
    }

    /**
     * Leaves retries at zero, strings empty and maps null; callers fill it through the setters.
     */
    public RequestCallParams(){
    }

    /**
     * дает возможность работать просто с данными
     */
    public RequestCallParams(String data, HyperHiveState dbState){
        // Besides the data, takes the default path and retry values from dbState, so the result is
        // usable without a source object.
        this.data = data;
        this.dataBasePath = dbState.getDbPathDefault();
        this.retryCount = dbState.getDefaultRetryCount();
        this.retryIntervalSec = dbState.getDefaultRetryIntervalSec();

    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getData() {
        return data;
    }

    public RequestCallParams setData(String data) {
        this.data = data;
        return this;
    }

    public String getDataBasePath() {
        return dataBasePath;
    }

    public RequestCallParams setDataBasePath(String dataBasePath) {
        this.dataBasePath = dataBasePath;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public RequestCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public RequestCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public RequestCallParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }


    public Map<String, String> getArgs() {
        return args;
    }

    public RequestCallParams setArgs(Map<String, String> args) {
        this.args = args;
        return this;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public RequestCallParams setTransactionID(String transactionID) {
        this.transactionID = transactionID;
        return this;
    }


    //пустой путь к БД заменяется на defaultDbPath
    public DeltaStreamCallParams createDeltaStreamCallParams(@NonNull String defaultDbPath){
        // Data is not carried over; only path, headers, retry values and file name are. Example:
        // with dataBasePath "" and defaultDbPath "main.db" the result's path is "main.db", while a
        // non-empty path is kept.
        DeltaStreamCallParams result = new DeltaStreamCallParams();
        result.setDataBasePath(this.dataBasePath.isEmpty() ? defaultDbPath : dataBasePath);
        result.setHeaders(this.headers);
        result.setRetryCount(this.retryCount);
        result.setRetryIntervalSec(this.retryIntervalSec);
        result.setFileName(this.fileName);
        return result;
    }


    /**
     * Same mapping as createDeltaStreamCallParams but also copies data; headers are passed by
     * reference, so both objects share one map.
     */
    public TableStreamCallParams createTableStreamCallParams(@NonNull String defaultDbPath){
        TableStreamCallParams result = new TableStreamCallParams();
        result.setData(this.data);
        result.setDataBasePath(this.dataBasePath.isEmpty() ? defaultDbPath : dataBasePath);
        result.setHeaders(this.headers);
        result.setRetryCount(this.retryCount);
        result.setRetryIntervalSec(this.retryIntervalSec);
        result.setFileName(this.fileName);
        return result;
    }
}
