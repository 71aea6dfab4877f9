/*
 * Full description of one resource: its id, name and kind, the Input it takes, a list of Tabular
 * outputs, and a lifetime kept as an unparsed string. It nests Input, Tabular, Column and
 * DataSource, each Parcelable through ParcelPacker, so the whole tree can be placed in a Parcel as
 * one object.
 */
package com.syrovia.plugin.models.scheme_resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syrovia.plugin.helpers.ParcelPacker;

import java.util.List;

public class ResourceHyperHive implements Parcelable {
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("type")
    @Expose
    public TypeResource type;
    @Expose
    @SerializedName("input")
    public Input input;
    @Expose
    @SerializedName("output")
    public List<Tabular> output;
    @SerializedName("lifetime")
    @Expose
    public String lifeTime;

    public ResourceHyperHive() {

    }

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

    public static final Creator<ResourceHyperHive> CREATOR = ParcelPacker.getCreator(ResourceHyperHive.class);
}
