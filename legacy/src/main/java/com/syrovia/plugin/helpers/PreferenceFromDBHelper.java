/*
 * Builds SQL statement text for a two-column key/value table without executing it. The state
 * helpers only fix the key to HHIVE_STATE, and PreferenceStatusRaw gives a result row the same
 * field names as the columns.
 */
package com.syrovia.plugin.helpers;

import com.syrovia.plugin.models.StatusSelectTable;

public class PreferenceFromDBHelper {
    public static final String TABLE_PREFERENCE_NAME = "hhivePreference";
    public static final String PREF_KEY = "PREF_KEY";
    public static final String PREF_VALUE = "PREF_VALUE";

    /**
        CREATE TABLE hhivePreference (
    PREF_KEY TEXT PRIMARY KEY NOT NULL,
    PREF_VALUE TEXT
    );
     */
    public static String createPreferenceTable() {
        // Produces CREATE TABLE hhivePreference (PREF_KEY TEXT PRIMARY KEY NOT NULL, PREF_VALUE
        // TEXT), the same text as the comment above.
        return "CREATE TABLE " + TABLE_PREFERENCE_NAME + " (" +
                PREF_KEY + " TEXT PRIMARY KEY NOT NULL, " +
                PREF_VALUE + " TEXT" +
                ")";
    }

    public static class PreferenceStatusRaw extends StatusSelectTable<PreferenceStatusRaw.PreferenceHHIVE> {
        public static class PreferenceHHIVE {
            public String PREF_KEY;
            public String PREF_VALUE;
        }
    }

    //============= For state =============

    public static final String KEY_HHIVE_STATE = "HHIVE_STATE";

    public static String insertState(String value) {
        return insertParam(KEY_HHIVE_STATE, value);
    }

    public static String readState() {
        return readParam(KEY_HHIVE_STATE);
    }

    //============= For anything =============

    public static String insertParam(String key, String value) {
        // PREF_KEY is the primary key, so writing an existing key replaces its row. Values are
        // listed key first to match the column order. Example: insertParam("k", "it's") gives
        // INSERT OR REPLACE INTO hhivePreference VALUES ('k', 'it''s').
        return "INSERT OR REPLACE INTO " + TABLE_PREFERENCE_NAME + " VALUES ('" + escape(key) + "', '" + escape(value) + "')";
    }

    public static String readParam(String key) {
        // Matches at most one row, since PREF_KEY is unique.
        return "SELECT * FROM " + TABLE_PREFERENCE_NAME + " WHERE " + PREF_KEY + " = '" + escape(key) + "'";
    }

    // Doubles single quotes so the text stays inside an SQL string literal
    private static String escape(String text) {
        // String.valueOf turns null into the text null, so a null key or value ends up as the
        // string 'null', not SQL NULL.
        return String.valueOf(text).replace("'", "''");
    }

}
