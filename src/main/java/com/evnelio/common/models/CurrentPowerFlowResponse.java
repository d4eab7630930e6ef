package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

public class CurrentPowerFlowResponse {

    @a_2
    @c_2("siteCurrentPowerFlow")
    private com.evnelio.common.models.SiteCurrentPowerFlow SiteCurrentPowerFlow;

    public SiteCurrentPowerFlow getSiteCurrentPowerFlow() {
        return SiteCurrentPowerFlow;
    }

    public void setSiteCurrentPowerFlow(SiteCurrentPowerFlow siteCurrentPowerFlow) {
        SiteCurrentPowerFlow = siteCurrentPowerFlow;
    }

}
