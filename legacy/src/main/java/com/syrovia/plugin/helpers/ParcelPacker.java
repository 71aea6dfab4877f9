/*
 * Moves objects through an Android Parcel as a single JSON string. writeToParcel serializes with
 * the singleton's Gson, and a Creator from getCreator parses that string back into the given
 * class.
 */
package com.syrovia.plugin.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class ParcelPacker {

    private static ParcelPacker instance;

    /**
     * Taken from GsonFabric's PARCEL_PACKER entry when the singleton is first built, and replaced
     * afterwards only through setGson.
     */
    Gson gson = GsonFabric.getGsonForParcelPacker();

    private ParcelPacker(){
    }

    public static ParcelPacker getInstance(){
        if (instance == null) {
            instance = new ParcelPacker();
        }
        return instance;
    }

    public static void writeToParcel(Parcel parcel, Object object) {
        parcel.writeString(getInstance().gson.toJson(object));
    }

    public static <T> Creator<T> getCreator(Class<T> tClass) {
        // The Creator copies the Gson current at this call, so a later setGson does not reach it.
        return new Creator<>(tClass, getInstance().gson);
    }


    public static class Creator<T> implements Parcelable.Creator<T> {
        final Class<T> tClass;
        final Gson gson;

        public Creator(Class<T> tClass, Gson gson) {
            this.tClass = tClass;
            this.gson = gson;
        }

        @Override
        public T createFromParcel(Parcel parcel) {
            // Reads exactly one string, so the Parcel must be at the position where writeToParcel
            // wrote it.
            return gson.fromJson(parcel.readString(), tClass);
        }

        @Override
        public T[] newArray(int i) {
            throw new RuntimeException("Not implemented");
        }
    }

    void setGson(Gson gson){
        this.gson = gson;
    }
}
