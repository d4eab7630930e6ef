/*
 * Request body with a single accessLevel string, set once in the constructor; with Gson's @Expose
 * filtering, only this field is written.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessLevelRequest {

    @Expose
    @SerializedName("accessLevel")
    private String accessLevel;

    public AccessLevelRequest(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getAccessLevel() {
        return accessLevel;
    }
}
