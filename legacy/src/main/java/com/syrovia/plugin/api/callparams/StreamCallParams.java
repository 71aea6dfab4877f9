/*
 * Holds a database path, headers, retry count and interval, and a file name, with no data payload.
 * The DeltaStreamCallParams constructor copies all five fields from it.
 */
package com.syrovia.plugin.api.callparams;

import java.util.Map;

public class StreamCallParams {
    /**
     * Empty by default; DeltaStreamCallParams copies it as is, without substituting a default
     * path.
     */
    private String dataBasePath = "";
    private Map<String,String> headers;
    private int retryCount;
    private int retryIntervalSec;
    private String fileName = "";

    public Map<String, String> getHeaders() {
        return headers;
    }

    public StreamCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public StreamCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public StreamCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public StreamCallParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getDataBasePath() {
        return dataBasePath;
    }

    /**
     * Returns nothing, so unlike the other setters it cannot be chained.
     */
    public void setDataBasePath(String dataBasePath) {
        this.dataBasePath = dataBasePath;
    }



}
