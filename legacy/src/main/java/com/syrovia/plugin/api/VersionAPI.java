package com.syrovia.plugin.api;

/**
 * Versions API
 */

public enum VersionAPI {

    /**
     * v06 API
     */
    V_06 ("v0.6", 6),
    /**
     * v07 API
     */
    V_07 ("v0.7", 7),
    /**
     * v1 API
     */
    V_1 ("v1", 10);

    /**
     * Version name
     */
    public final String version;
    /**
     * Version ordinal number
     */
    public final int orderNumber;

    /**
     * orderNumber is not the enum ordinal. It goes 6, 7, 10, so compare versions by this value.
     */
    VersionAPI(String version, int orderNumber){
        this.version = version;
        this.orderNumber = orderNumber;
    }
}
