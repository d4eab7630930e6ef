/*
 * Gson fills loadType from the JSON field of that name; the getter returns it unchanged, or null
 * when the field was absent.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The site's load type, "Residential" or "Commercial".
 */
public class LoadTypeResponse {

    @Expose
    @SerializedName("loadType")
    private String loadType;

    public String getLoadType() {
        return loadType;
    }
}
