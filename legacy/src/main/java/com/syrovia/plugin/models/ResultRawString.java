/*
 * Result carrying the raw payload as one string, with a file string beside it.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultRawString {

    /**
     * Has no default, so it stays null when the input lacks a raw key.
     */
    @SerializedName("raw")
    @Expose
    public String raw;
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
