/*
 * Gson model for the update call, with the same fields as CreateSite and the same SiteLocation and
 * CreateUpdateSiteModule types. It has getters only, so its values come from reflection such as
 * Gson's.
 */
package com.evnelio.common.models;

import com.evnelio.common.models.response.CreateUpdateSiteModule;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Site data of a site update request: its location and primary module.
 */
public class UpdateSite {

    @Expose
    @SerializedName("location")
    private SiteLocation location;

    @Expose
    @SerializedName("primaryModule")
    private CreateUpdateSiteModule primaryModule;

    public SiteLocation getLocation() {
        return location;
    }

    public CreateUpdateSiteModule getPrimaryModule() {
        return primaryModule;
    }
}
