/*
 * One push token, with its received date kept as an unparsed string and the nested device details.
 */
package com.syrovia.plugin.models.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenInfo {
    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("received_date")
    @Expose
    public String receivedDate;
    @SerializedName("device")
    @Expose
    public DeviceInfo deviceInfo;
}
