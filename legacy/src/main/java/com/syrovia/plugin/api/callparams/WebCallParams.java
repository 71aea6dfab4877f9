/*
 * Holds headers, data, retry count and interval, and a file name, each set through a chainable
 * setter. RequestCallParams copies these five fields directly and leaves the database path empty,
 * reading dbState's retry defaults only when the instance is null.
 */
package com.syrovia.plugin.api.callparams;

import java.util.Map;

public class WebCallParams {
    private Map<String,String> headers;
    private String data = "";
    /**
     * Zero unless set; no default is substituted when this object is non-null.
     */
    private int retryCount;
    private int retryIntervalSec;
    private String fileName = "";


    public Map<String, String> getHeaders() {
        return headers;
    }

    public WebCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getData() {
        return data;
    }

    public WebCallParams setData(String data) {
        this.data = data;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public WebCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public WebCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public WebCallParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
