/*
 * Holds headers, a data string, retry count and interval in seconds, and a file name, each set
 * through a chainable setter. The RequestCallParams constructor taking this type copies all five
 * fields, and a null instance there falls back to the state's default retry values.
 */
package com.syrovia.plugin.api.callparams;

import java.util.Map;

public class DeltaCallParams {
    private Map<String,String> headers;
    private String data = "";
    /**
     * Zero unless set; RequestCallParams copies it unchanged, with no fallback to a default when
     * it is zero.
     */
    private int retryCount;
    private int retryIntervalSec;
    private String fileName = "";

    public Map<String, String> getHeaders() {
        return headers;
    }

    public DeltaCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getData() {
        return data;
    }

    public DeltaCallParams setData(String data) {
        this.data = data;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public DeltaCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public DeltaCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public DeltaCallParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
