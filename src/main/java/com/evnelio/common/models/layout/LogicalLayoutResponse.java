/*
 * Gson model of the logical layout answer, where structure and energy arrive apart. The tree nodes
 * carry the components, and reportersData maps Long ids to ComponentEnergy.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The logical layout of a site (or zone): the component tree, the energy per reporter id in the
 * asked period, the colours of the hierarchy levels and whether a physical layout exists.
 */
public class LogicalLayoutResponse {

    @Expose
    @SerializedName("siteId")
    private Long siteId;

    @Expose
    @SerializedName("logicalTree")
    private LogicalTreeNode logicalTree;

    /**
     * Gson turns the JSON object's string keys into Long keys; a key that is not a number makes
     * parsing fail.
     */
    @Expose
    @SerializedName("reportersData")
    private Map<Long, ComponentEnergy> reportersData;

    @Expose
    @SerializedName("hierarchyColors")
    private List<String> hierarchyColors;

    @Expose
    @SerializedName("expanded")
    private Boolean expanded;

    @Expose
    @SerializedName("hasPhysical")
    private Boolean hasPhysical;

    public Long getSiteId() {
        return siteId;
    }

    public LogicalTreeNode getLogicalTree() {
        return logicalTree;
    }

    public Map<Long, ComponentEnergy> getReportersData() {
        return reportersData;
    }

    public List<String> getHierarchyColors() {
        return hierarchyColors;
    }

    /**
     * Whether groups start expanded; a missing value reads as false.
     */
    public Boolean isExpanded() {
        // Null and false both give false, so this never returns null. getHasPhysical, by contrast,
        // returns null when the key is missing.
        return expanded != null && expanded;
    }

    public Boolean getHasPhysical() {
        return hasPhysical;
    }

    @Override
    public String toString() {
        // Leaves out the tree and the maps to keep the text short.
        return "LogicalLayoutResponse{siteId=" + siteId + ", expanded=" + expanded + ", hasPhysical=" + hasPhysical + "}";
    }
}
