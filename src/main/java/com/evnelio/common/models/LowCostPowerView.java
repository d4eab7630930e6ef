package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

/**
 * Mobile and tablet entries, each with a URL and an image. Either entry is null when it is absent
 * from the JSON.
 */
public class LowCostPowerView {
    @a_2
    @c_2("mobile")
    private LowCostInnerObject mobile;
    @a_2
    @c_2("tablet")
    private LowCostInnerObject tablet;

    public LowCostInnerObject getMobile() {
        return mobile;
    }

    public LowCostInnerObject getTablet() {
        return tablet;
    }

    public class LowCostInnerObject {

        @a_2
        @c_2("url")
        private String url;
        @a_2
        @c_2("image")
        private String image;

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }
    }
}
