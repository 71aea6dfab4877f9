/*
 * Holds headers, data, database path, retry settings, file name and a cache flag. It can be filled
 * field by field with chainable setters, seeded from a StreamCallParams, or produced by
 * RequestCallParams.createDeltaStreamCallParams, which fills in a default path when the request
 * has none.
 */
package com.syrovia.plugin.api.callparams;

import java.util.Map;

public class DeltaStreamCallParams {
    private Map<String,String> headers;
    private String data = "";
    private String dataBasePath = "";
    private int retryCount;
    private int retryIntervalSec;
    private String fileName = "";
    /**
     * Off by default; neither constructor nor createDeltaStreamCallParams sets it, so only
     * setWithCache turns it on.
     */
    private boolean withCache = false;

    public DeltaStreamCallParams(){}

    /**
     * Copies path, headers, retry values and file name; data and withCache keep their defaults
     * because StreamCallParams has neither. A null argument gives the same state as the
     * no-argument constructor.
     */
    public DeltaStreamCallParams(StreamCallParams streamCallParams) {
        if(streamCallParams == null)
            return;
        this.dataBasePath = streamCallParams.getDataBasePath();
        this.headers = streamCallParams.getHeaders();
        this.retryCount = streamCallParams.getRetryCount();
        this.retryIntervalSec = streamCallParams.getRetryIntervalSec();
        this.fileName = streamCallParams.getFileName();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public DeltaStreamCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getData() {
        return data;
    }

    public DeltaStreamCallParams setData(String data) {
        this.data = data;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public DeltaStreamCallParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public DeltaStreamCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public String getDataBasePath() {
        return dataBasePath;
    }

    public DeltaStreamCallParams setDataBasePath(String dataBasePath) {
        this.dataBasePath = dataBasePath;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public DeltaStreamCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public boolean isWithCache() {
        return withCache;
    }

    /**
     * Returns nothing, so it cannot be chained like the other setters.
     */
    public void setWithCache(boolean withCache) {
        this.withCache = withCache;
    }
}
