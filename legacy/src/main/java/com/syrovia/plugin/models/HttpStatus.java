/*
 * Records HTTP details of a request: the status code, the bytes moved each way and the response
 * headers as a string-to-string map.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class HttpStatus {
    @SerializedName("status")
    public Integer status;
    @SerializedName("bytesDownloaded")
    public Integer bytesDownloaded;
    @SerializedName("bytesUploaded")
    public Integer bytesUploaded;
    @SerializedName("headers")
    public Map<String, String> headers;

    @Override
    public String toString() {
        return "HttpStatus{" +
                "status=" + status +
                ", bytesDownloaded=" + bytesDownloaded +
                ", bytesUploaded=" + bytesUploaded +
                ", headers=" + headers +
                '}';
    }

}
