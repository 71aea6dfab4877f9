/*
 * Holds per-call options: target database path, headers, retry count and interval in seconds, and
 * a file name. Setters return the instance so calls can be chained. RequestCallParams reads every
 * field and replaces an empty path with the state's default path.
 */
package com.syrovia.plugin.api.callparams;

import java.util.Map;

public class CrudCallParams {
    /**
     * Starts empty; that empty value is what RequestCallParams checks before substituting the
     * default path.
     */
    private String dataBasePath = "";
    private Map<String,String> headers;
    private int retryCount;
    private int retryIntervalSec;
    private String fileName = "";

    public Map<String, String> getHeaders() {
        return headers;
    }

    public CrudCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public CrudCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public CrudCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public CrudCallParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getDataBasePath() {
        return dataBasePath;
    }

    /**
     * Unlike the other setters this returns nothing, so it ends a chain.
     */
    public void setDataBasePath(String dataBasePath) {
        this.dataBasePath = dataBasePath;
    }

}
