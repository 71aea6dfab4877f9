/*
 * Tells where a column's values come from, as type, name and optional format strings. It is
 * Parcelable through ParcelPacker, and toString gives a short readable label.
 */
package com.syrovia.plugin.models.scheme_resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syrovia.plugin.helpers.ParcelPacker;

public class DataSource implements Parcelable {
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("format")
    @Expose
    public String format;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ParcelPacker.writeToParcel(dest, this);
    }

    public static final Creator<DataSource> CREATOR = ParcelPacker.getCreator(DataSource.class);

    @Override
    public String toString() {
        // Builds name - type, then adds - format only when format is set; for name sales, type sql
        // and no format it gives sales - sql. A null name or type prints as null.
        return name + " - " + type + (format == null ? "" : " - " + format);
    }
}
