/*
 * Result holding a list of raw items of a chosen type, plus a file string.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class ResultRawList<RawType> {

    /**
     * Defaults to an immutable empty list, so reading works without a raw key, but add or remove
     * throws UnsupportedOperationException.
     */
    @SerializedName("raw")
    @Expose
    public List<RawType> raw = Collections.emptyList();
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
