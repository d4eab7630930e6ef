/*
 * Gson wrapper whose single top-level siteCurrentPowerFlow object is parsed into a
 * SiteCurrentPowerFlow. The field shares its type's name, so the declaration spells out the type
 * fully qualified.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CurrentPowerFlowResponse {

    @Expose
    @SerializedName("siteCurrentPowerFlow")
    private com.evnelio.common.models.SiteCurrentPowerFlow SiteCurrentPowerFlow;

    public SiteCurrentPowerFlow getSiteCurrentPowerFlow() {
        return SiteCurrentPowerFlow;
    }

    public void setSiteCurrentPowerFlow(SiteCurrentPowerFlow siteCurrentPowerFlow) {
        SiteCurrentPowerFlow = siteCurrentPowerFlow;
    }

}
