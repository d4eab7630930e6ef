package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

/**
 * One URL per form factor, mobile and tablet. Either part is null when it is absent from the JSON.
 */
public class LowCostLayout {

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

    /**
     * Non-static inner class, so each instance holds a reference to its enclosing LowCostLayout.
     */
    public class LowCostInnerObject {

        @a_2
        @c_2("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

}
