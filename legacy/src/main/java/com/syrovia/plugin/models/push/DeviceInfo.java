/*
 * Device entry within a push token record, read from the snake_case keys id_string, is_active and
 * os_version.
 */
package com.syrovia.plugin.models.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("id_string")
    @Expose
    public String idString;

    /**
     * Boxed, so it is null rather than false when the key is absent.
     */
    @SerializedName("is_active")
    @Expose
    public Boolean isActive;

    @SerializedName("os_version")
    @Expose
    public String osVersion;
}
