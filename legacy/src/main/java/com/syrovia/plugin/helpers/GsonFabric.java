/*
 * Hands out Gson instances from one shared map keyed by name, building each on first request and
 * reusing it afterwards. There are three kinds: a default Gson, a per-operation CRUD Gson that
 * renames one field, and the Gson used by ParcelPacker. setGsonForParcelPacker can replace the
 * ParcelPacker Gson both in the map and in the ParcelPacker singleton.
 */
package com.syrovia.plugin.helpers;

import android.support.annotation.NonNull;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GsonFabric {

    /**
     * Keys are the fixed names SIMPLE_GSON and PARCEL_PACKER, plus one CRUD_ entry for each
     * distinct operation name.
     */
    private static final Map<String, Gson> gsonCache = new ConcurrentHashMap<>();

    public static Gson getSimpleGson() {
        String name = "SIMPLE_GSON";
        Gson gson = gsonCache.get(name);
        if (gson != null) {
            return gson;
        }
        gson = new Gson();
        gsonCache.put(name, gson);
        return gson;
    }

    public static Gson getGsonForCrud(@NonNull final String upsertOperationName) {
        // Example: getGsonForCrud("upsertUsers") caches under CRUD_upsertUsers. That Gson reads
        // and writes the UPSERT_ROWS field as "upsertUsers", while every other field keeps its
        // Java name.
        String name = "CRUD_".concat(upsertOperationName);
        Gson gson = gsonCache.get(name);
        if (gson != null) {
            return gson;
        }
        gson = new GsonBuilder()
                .setFieldNamingStrategy(new FieldNamingStrategy() {
                    @Override
                    public String translateName(Field field) {
                        String fieldName = FieldNamingPolicy.IDENTITY.translateName(field);
                        if ("UPSERT_ROWS".equals(fieldName)) {
                            return upsertOperationName;
                        }
                        return fieldName;
                    }
                })
                .create();
        gsonCache.put(name, gson);
        return gson;
    }

    private static String PARCEL_PACKER = "PARCEL_PACKER";
    public static Gson getGsonForParcelPacker() {
        String name = PARCEL_PACKER;
        Gson gson = gsonCache.get(name);
        if (gson != null) {
            return gson;
        }
        gson = new GsonBuilder().create();
        gsonCache.put(name, gson);
        return gson;
    }

    public static void setGsonForParcelPacker(Gson gson){
        // The map is updated before getInstance runs, so a ParcelPacker first created on this line
        // also initializes from the new Gson. Creators already returned by getCreator keep the
        // Gson they captured.
        gsonCache.put(PARCEL_PACKER, gson);
        ParcelPacker.getInstance().setGson(gson);
    }



}
