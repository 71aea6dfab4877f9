/*
 * One table row: an integer id plus its column values, with plain getters and setters. It can be
 * sent in an Android Parcel. Both writeToParcel and CREATOR go through ParcelPacker, so the packed
 * layout is defined there, and the two must stay consistent.
 */
package com.syrovia.plugin.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrovia.plugin.helpers.ParcelPacker;

import java.util.List;

public class TableItem implements Parcelable {
    public int id;
    public List<ColumnItem> values;

    public TableItem() {

    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<ColumnItem> getValues() {
        return values;
    }

    public void setValues(List<ColumnItem> values) {
        this.values = values;
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors, so the flag value is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelPacker.writeToParcel(out, this);
    }

    public static final Parcelable.Creator<TableItem> CREATOR = ParcelPacker.getCreator(TableItem.class);
}
