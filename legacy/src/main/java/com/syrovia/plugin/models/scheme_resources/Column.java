/*
 * Describes one column of a resource scheme: its id, name, value type and data source, decoded
 * from JSON by Gson. It also implements Parcelable through ParcelPacker, so a column and its
 * DataSource can go into an Android Parcel.
 */
package com.syrovia.plugin.models.scheme_resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syrovia.plugin.helpers.ParcelPacker;

public class Column implements Parcelable
{
    @Expose
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("type")
    @Expose
    public HhiveType type;
    @SerializedName("source")
    @Expose
    public DataSource source;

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

    public static final Creator<Column> CREATOR = ParcelPacker.getCreator(Column.class);
}
