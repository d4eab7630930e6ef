/*
 * Gson root of the global properties response; its only field is the apps section, which is null
 * when missing.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GlobalPropertiesResponse {

    @SerializedName("apps")
    @Expose
    private GlobalPropertiesApps apps;

    public GlobalPropertiesApps getApps() {
        return apps;
    }
}
