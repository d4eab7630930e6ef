/*
 * Gson maps the accessLevel text onto the AccessLevel constant of that name; an unknown name
 * leaves it null.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessLevelResponse {

    @Expose
    @SerializedName("accessLevel")
    private AccessLevel accessLevel;

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }
}
