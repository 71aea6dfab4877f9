/*
 * Pairs a raw payload of caller-chosen type with a file string and a named record database, each
 * read from the matching key.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Raw<RawType, RecordType> {

    @SerializedName("raw")
    @Expose
    public
    RawType raw;
    @SerializedName("file")
    @Expose
    public
    String file;
    @SerializedName("database")
    @Expose
    public
    Database<RecordType> database;


    @Override
    public String toString() {
        // Prints under the label Result, the same label the other result classes use.
        return "Result{" +
                "raw=" + raw +
                ", file='" + file + '\'' +
                ", database='" + database + '\'' +
                '}';
    }
}
