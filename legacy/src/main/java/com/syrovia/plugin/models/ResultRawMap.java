/*
 * Result holding raw items keyed by string, plus a file string.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;

public class ResultRawMap<RawType> {

    /**
     * Defaults to an immutable empty map: a lookup on any key gives null, while put throws
     * UnsupportedOperationException.
     */
    @SerializedName("raw")
    @Expose
    public Map<String, RawType> raw = Collections.emptyMap();
    @SerializedName("file")
    @Expose
    public String file;


    @Override
    public String toString() {
        return "Result{" +
                "raw=" + raw +
                ", file='" + file + '\'' +
                '}';
    }
}
