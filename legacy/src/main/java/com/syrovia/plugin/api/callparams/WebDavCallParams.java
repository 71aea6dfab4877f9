/*
 * Holds headers, a data string and retry settings, with no file name or database path. Retry
 * values can be seeded from HyperHiveState; otherwise they start at zero.
 */
package com.syrovia.plugin.api.callparams;

import android.support.annotation.NonNull;

import com.syrovia.plugin.api.HyperHiveState;

import java.util.Map;

public class WebDavCallParams {
    private Map<String,String> headers;
    private String data = "";
    private int retryCount;
    private int retryIntervalSec;

    /**
     * Seeds retry count and interval from dbState's defaults; headers stay null and data empty.
     */
    public WebDavCallParams(@NonNull HyperHiveState dbState){
        retryCount = dbState.getDefaultRetryCount();
        retryIntervalSec = dbState.getDefaultRetryIntervalSec();
    }

    /**
     * Leaves both retry values at zero until the setters are called.
     */
    public WebDavCallParams(){}


    public Map<String, String> getHeaders() {
        return headers;
    }

    public WebDavCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public WebDavCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public WebDavCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public String getData() {
        return data;
    }

    public WebDavCallParams setData(String data) {
        this.data = data;
        return this;
    }

}
