/*
 * A named, identified table shape, given as a list of Column definitions. It is used both within
 * Input and as the output list of ResourceHyperHive. Parcelable through ParcelPacker, so its
 * nested columns travel with it.
 */
package com.syrovia.plugin.models.scheme_resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syrovia.plugin.helpers.ParcelPacker;

import java.util.List;

public class Tabular implements Parcelable
{

    @SerializedName("name")
    @Expose
    public String name;
    @Expose
    @SerializedName("id")
    public String id;
    @SerializedName("columns")
    @Expose
    public List<Column> columns;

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


    public static final Parcelable.Creator<Tabular> CREATOR = ParcelPacker.getCreator(Tabular.class);

}
