/*
 * Result wrapping one record database of a chosen record type.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultSQLite<RecordType> {

    /**
     * Created up front with an empty record list, so neither level is null unless the input sets
     * it so.
     */
    @SerializedName("database")
    @Expose
    public Database<RecordType> database = new Database<>();


    @Override
    public String toString() {
        return "Result{" +
                ", database='" + database + '\'' +
                '}';
    }
}
