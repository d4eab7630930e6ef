/*
 * Gson-filled appliance model whose statistics map lets callers pick one value type by key.
 * getValuesByType goes through getApplianceStatistics and turns every missing piece into an empty
 * list, so chart code can loop without null checks.
 */
package com.evnelio.common.models.selreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An appliance (car) that appears in a charging history, with its chart colour ("#rrggbb") and
 * statistics keyed by value type ("Distance" or "Energy").
 */
public class ApplianceDetail {

    @Expose
    @SerializedName("applianceId")
    private String applianceId;

    @Expose
    @SerializedName("siteApplianceUUID")
    private String siteApplianceUUID;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("color")
    private String color;

    @Expose
    @SerializedName("applianceStatistics")
    private Map<String, ApplianceStatistics> applianceStatistics;

    public String getApplianceId() {
        return applianceId;
    }

    public String getSiteApplianceUUID() {
        return siteApplianceUUID;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /**
     * Null when the map itself is absent or has no entry for the type; the key must match the JSON
     * key exactly, case included.
     */
    public ApplianceStatistics getApplianceStatistics(String type) {
        return applianceStatistics == null ? null : applianceStatistics.get(type);
    }

    /**
     * The periodic values of the given type, or an empty list when there are none.
     */
    public List<AppliancePeriodicStatistics> getValuesByType(String type) {
        ApplianceStatistics statistics = getApplianceStatistics(type);
        // A missing type and a type with no periods both give a new empty list. Otherwise the
        // model's own list is returned, not a copy, so caller edits change this model.
        if (statistics == null || statistics.getAppliancePeriodicStatistics() == null) {
            return new ArrayList<>();
        }
        return statistics.getAppliancePeriodicStatistics();
    }
}
