/*
 * Holds the shared envelope of a decoded response: the request outcome, HTTP details, a retry
 * count, an error list and a raw text. Subclasses add a typed result field beside these.
 * setBaseStatus lets one envelope take over another's values, and toString gives back only the raw
 * text.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BaseStatus {
    @SerializedName("status")
    @Expose
    public StatusRequest status;
    @SerializedName("http")
    @Expose
    public HttpStatus httpStatus;
    @SerializedName("retryCount")
    @Expose
    public Integer retryCount;
    @SerializedName("errors")
    @Expose
    public List<Error> errors;

    public String raw;

    @Override
    public String toString() {
        return raw;
    }

    /**
     * Copies field references from another status, errors too, so no field keeps its current
     * value.
     */
    public void setBaseStatus(BaseStatus baseStatus) {
        this.status = baseStatus.status;
        this.httpStatus = baseStatus.httpStatus;
        this.retryCount = baseStatus.retryCount;
        this.errors = baseStatus.errors;
        this.raw = baseStatus.raw;
    }

    /**
     * True only for OK; a null status, CANCEL or ERROR all give false.
     */
    public boolean isOk() {
        return status != null && status == StatusRequest.OK;
    }
}
