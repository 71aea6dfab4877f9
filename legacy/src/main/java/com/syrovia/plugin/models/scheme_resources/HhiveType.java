/*
 * Column value types, each matched to the identical upper-case string in JSON.
 */
package com.syrovia.plugin.models.scheme_resources;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum HhiveType {
    @Expose
    @SerializedName("BIGINT")
    BIGINT,
    @Expose
    @SerializedName("TEXT")
    TEXT,
    @Expose
    @SerializedName("DOUBLE")
    DOUBLE,
    @Expose
    @SerializedName("BYTES")
    BYTES;
}
