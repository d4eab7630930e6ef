/*
 * Gson response holding one Boolean read from the key showSmartHome, which is false when the key
 * is absent.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IsShowSmartHomeResponse {

    /**
     * Declared as a Boolean object, so an explicit JSON null sets it to null, and callers unboxing
     * it must handle that case.
     */
    @Expose
    @SerializedName("showSmartHome")
    private Boolean showSmartHome = false;

    public Boolean getShowSmartHome() {
        return showSmartHome;
    }

    public void setShowSmartHome(Boolean showSmartHome) {
        this.showSmartHome = showSmartHome;
    }
}
