/*
 * One named table whose data is a list of string lists, read from the name and data keys.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TableRawData {
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("data")
    @Expose
    public List<List<String>> data;
}
