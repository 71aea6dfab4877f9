/*
 * Names a set of records and holds them as a list whose element type the user picks.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Database<RecordType> {
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("records")
    @Expose
    public List<RecordType> records = new ArrayList<>();


    @Override
    public String toString() {
        return "Database{" +
                "name='" + name + '\'' +
                ", records=" + records +
                '}';
    }
}
