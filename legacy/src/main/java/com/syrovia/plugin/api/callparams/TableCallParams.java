/*
 * Holds headers, a data string, retry count and interval, a file name and an args map, with
 * chainable setters. It is the only source type here with args, and RequestCallParams copies all
 * six fields from it, using dbState's retry defaults only when the instance is null.
 */
package com.syrovia.plugin.api.callparams;

import java.util.Map;

public class TableCallParams {

    private Map<String,String> headers;
    private String data = "";
    private int retryCount;
    private int retryIntervalSec;
    private String fileName = "";
    /**
     * Null until set and passed to RequestCallParams by reference, so both see the same map.
     */
    private Map<String, String> args;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public TableCallParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getData() {
        return data;
    }

    public TableCallParams setData(String data) {
        this.data = data;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public TableCallParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public TableCallParams setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public TableCallParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public Map<String, String> getArgs() {
        return args;
    }

    public TableCallParams setArgs(Map<String, String> args) {
        this.args = args;
        return this;
    }
}
