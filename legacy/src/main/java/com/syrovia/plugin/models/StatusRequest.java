/*
 * Outcome of a request, read from the lowercase strings ok, cancel and error.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.SerializedName;

public enum StatusRequest
{
    @SerializedName("ok")
    OK,
    @SerializedName("cancel")
    CANCEL,
    @SerializedName("error")
    ERROR
}
