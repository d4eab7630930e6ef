/*
 * Gson model with mobile and tablet entries that each carry a url and an image string. It has the
 * same shape as LowCostLayout plus the image field.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LowCostPowerView {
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
     * A distinct type from LowCostLayout's inner class despite the same name, so the two cannot be
     * swapped.
     */
    public class LowCostInnerObject {

        @Expose
        @SerializedName("url")
        private String url;
        @Expose
        @SerializedName("image")
        private String image;

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }
    }
}
