/*
 * Describes one error from a response: a numeric code, where it arose, and a single description or
 * a list of them; toString prints all four fields.
 */
package com.syrovia.plugin.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Error {
    @SerializedName("code")
    @Expose
    public Integer code;
    @SerializedName("source")
    @Expose
    public String source;
    @SerializedName("description")
    @Expose
    public String description;
    /**
     * Kept alongside description; either one may be null when the input omits its key.
     */
    @SerializedName("descriptions")
    @Expose
    public List<String> descriptions;

    @Override
    public String toString() {
        return "Error{" +
                "code=" + code +
                ", source='" + source + '\'' +
                ", description='" + description + '\'' +
                ", descriptions=" + descriptions +
                '}';
    }
}
