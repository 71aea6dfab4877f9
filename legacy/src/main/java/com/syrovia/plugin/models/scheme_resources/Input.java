/*
 * Inputs a resource takes: a list of scalar columns and a list of tabular inputs, each with its
 * own columns. Both lists stay null if absent from the JSON. The object is Parcelable through
 * ParcelPacker.
 */
package com.syrovia.plugin.models.scheme_resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syrovia.plugin.helpers.ParcelPacker;

import java.util.List;

public class Input implements Parcelable {

    @SerializedName("scalar")
    @Expose
    public List<Column> scalar;
    @SerializedName("tabular")
    @Expose
    public List<Tabular> tabular;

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

    public static final Parcelable.Creator<Input> CREATOR = ParcelPacker.getCreator(Input.class);
}
