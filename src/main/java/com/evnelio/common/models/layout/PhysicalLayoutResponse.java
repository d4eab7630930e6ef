/*
 * Gson model of the physical layout answer: the module groups, the inverters with their map
 * rectangles, and the site's default module dimension.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.layout.builder.DefaultDimension;

/**
 * The physical layout of a site (or zone): module groups, inverters and the site's default module
 * dimensions.
 */
public class PhysicalLayoutResponse {

    @Expose
    @SerializedName("siteId")
    private Long siteId;

    /**
     * Groups and inverters are separate lists. A group names its inverters only by id through
     * getInvertersIds, so matching them takes a lookup by id.
     */
    @Expose
    @SerializedName("groups")
    private List<PhysicalGroupResponse> groups;

    @Expose
    @SerializedName("inverters")
    private List<PhysicalInverterResponse> inverters;

    @Expose
    @SerializedName("siteDefaultDimension")
    private DefaultDimension siteDefaultDimension;

    public Long getSiteId() {
        return siteId;
    }

    public List<PhysicalGroupResponse> getGroups() {
        return groups;
    }

    public List<PhysicalInverterResponse> getInverters() {
        return inverters;
    }

    public DefaultDimension getSiteDefaultDimension() {
        return siteDefaultDimension;
    }
}
