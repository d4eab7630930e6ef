/*
 * Maps the JSON site overview onto three nested Gson classes. The outer response holds a
 * FieldOverview wrapper and the zone list, the wrapper holds FieldOverviewData, and that holds the
 * site, its last update time and its billing period. Callers reach the data through
 * getFieldOverviewData().getFieldOverviewData(), and any level is null when its key is absent.
 */
package com.evnelio.common.models.fieldOverview;

import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.Zone;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The site overview from v3/sites/{siteId} (JSON): the overview data, nested twice under
 * "fieldOverviewData", and the site's zones.
 */
public class FieldOverviewResponse {

    @Expose
    @SerializedName("fieldOverviewData")
    private FieldOverview fieldOverviewData;

    @Expose
    @SerializedName("sitesZones")
    private List<Zone> sitesZones;

    public FieldOverview getFieldOverviewData() {
        return fieldOverviewData;
    }

    /**
     * The zones as an array (null when the site has none listed).
     */
    public Zone[] getSitesZonesArray() {
        // Builds a new array on each call, so changing the returned array does not touch the list.
        // An empty list gives an empty array, not null.
        return sitesZones == null ? null : sitesZones.toArray(new Zone[0]);
    }

    /**
     * Middle level of the doubled "fieldOverviewData" key; it only unwraps the inner object.
     */
    public static class FieldOverview {

        @Expose
        @SerializedName("fieldOverviewData")
        private FieldOverviewData fieldOverviewData;

        public FieldOverviewData getFieldOverviewData() {
            return fieldOverviewData;
        }
    }

    /**
     * lastUpdateTime is the site's last data time as "yyyy-MM-dd HH:mm:ss".
     */
    public static class FieldOverviewData {

        @Expose
        @SerializedName("solarField")
        private SolarField solarField;

        @Expose
        @SerializedName("lastUpdateTime")
        private String lastUpdateTime;

        @Expose
        @SerializedName("billingPeriod")
        private BillingPeriodFieldOverview billingPeriod;

        public SolarField getSolarField() {
            return solarField;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        public BillingPeriodFieldOverview getBillingPeriod() {
            return billingPeriod;
        }
    }
}
