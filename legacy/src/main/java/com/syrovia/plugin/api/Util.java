/*
 * Turns JSON text into status objects with one shared Gson, falling back to a blank instance
 * carrying the base status fields when the requested type can't be parsed, and keeps the source
 * text in raw.
 */
package com.syrovia.plugin.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrovia.plugin.models.BaseStatus;

/**
 * Util class for common steps like getting object from json
 */
public class Util {
    private Gson gson;

    public Util(Gson gson){
        this.gson = gson;

    }
    
    public <T extends BaseStatus> T getStatusFromJson(String json, Class<T> tClass){
        T res = null;

        // A null tClass falls back to BaseStatus.
        Class statusClass = tClass != null ? tClass : BaseStatus.class;

        try {
            res = (T) gson.fromJson(json, statusClass);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        
        }
        // Reached on a syntax error or when Gson yields null, such as for empty input; builds a
        // blank instance from "{}" holding whatever base fields parsed.
        if (res == null){
            BaseStatus baseStatus = getBaseStatusFromJson(json);
            try {
                res = (T) gson.fromJson("{}", statusClass);
                res.setBaseStatus(baseStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (res != null){
            res.raw = json;
        }
        return res;
    }

    public BaseStatus getBaseStatusFromJson(String json) {
        BaseStatus res = null;
        try {
            res = gson.fromJson(json, BaseStatus.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Never returns null, so empty or malformed input still gives a BaseStatus with raw set.
        if (res == null) {
            res = new BaseStatus();
        }
        res.raw = json;
        return res;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
