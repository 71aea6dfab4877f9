/*
 * Kind of a resource, read from tabular, web or webdav; any other value decodes to null.
 */
package com.syrovia.plugin.models.scheme_resources;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum TypeResource {
    @SerializedName("tabular")
    @Expose
    TABULAR,
    @SerializedName("web")
    @Expose
    WEB,
    @SerializedName("webdav")
    @Expose
    WEBDAV
}
