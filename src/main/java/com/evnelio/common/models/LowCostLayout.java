/*
 * Gson model that holds one url for the mobile form factor and one for the tablet form factor,
 * each as a LowCostInnerObject.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LowCostLayout {

    @Expose
    @SerializedName("mobile")
    private LowCostInnerObject mobile;
    @Expose
    @SerializedName("tablet")
    private LowCostInnerObject tablet;

    public LowCostInnerObject getMobile() {
        return mobile;
    }

    public LowCostInnerObject getTablet() {
        return tablet;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing LowCostLayout.
     */
    public class LowCostInnerObject {

        @Expose
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

}
