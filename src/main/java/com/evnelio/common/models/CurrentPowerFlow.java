/*
 * Gson model of the current power flow: grid, load, PV and storage nodes, the connections between
 * them, a unit string, a load type, a charger entry and a refresh rate. The load type getter falls
 * back to Residential when the value is absent. LoadType matches server names without regard to
 * case.
 */
package com.evnelio.common.models;

import com.evnelio.common.models.selreRo.PowerFlowChargerNew;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CurrentPowerFlow {

    @Expose
    @SerializedName("grid")
    private PowerFlowElement gridElement;

    @Expose
    @SerializedName("load")
    private PowerFlowElement loadElement;

    @Expose
    @SerializedName("pv")
    private PowerFlowElement pvElement;

    @Expose
    @SerializedName("storage")
    private PowerFlowElement storageElement;

    @Expose
    @SerializedName("connections")
    private List<PowerFlowConnection> connections;

    @Expose
    @SerializedName("unit")
    private String unit;

    @Expose
    @SerializedName("loadType")
    private LoadType loadType;

    @Expose
    @SerializedName("selreRo")
    private PowerFlowChargerNew powerFlowChargerNew;

    /**
     * A boxed Long, so a missing value stays null rather than becoming 0. It has no setter and is
     * only filled by Gson.
     */
    @Expose
    @SerializedName("updateRefreshRate")
    private Long updateRefreshRate;

    public List<PowerFlowConnection> getConnections() {
        return connections;
    }

    public PowerFlowElement getGridElement() {
        return gridElement;
    }

    public PowerFlowElement getLoadElement() {
        return loadElement;
    }

    /**
     * A null field, for example when the JSON has no loadType key, is reported as Residential, so
     * callers never receive null here.
     */
    public LoadType getLoadType() {
        return loadType == null ? LoadType.Residential : loadType;
    }

    public PowerFlowChargerNew getPowerFlowChargerNew() {
        return powerFlowChargerNew;
    }

    public PowerFlowElement getPvElement() {
        return pvElement;
    }

    public PowerFlowElement getStorageElement() {
        return storageElement;
    }

    public String getUnit() {
        return unit;
    }

    public Long getUpdateRefreshRate() { return updateRefreshRate; }

    public void setConnections(List<PowerFlowConnection> connections) {
        this.connections = connections;
    }

    public void setGridElement(PowerFlowElement gridElement) {
        this.gridElement = gridElement;
    }

    public void setLoadElement(PowerFlowElement loadElement) {
        this.loadElement = loadElement;
    }

    public void setPowerFLowChargerNew(PowerFlowChargerNew powerFlowChargerNew) {
        this.powerFlowChargerNew = powerFlowChargerNew;
    }

    public void setPvElement(PowerFlowElement pvElement) {
        this.pvElement = pvElement;
    }

    public void setStorageElement(PowerFlowElement storageElement) {
        this.storageElement = storageElement;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Each constant carries its display name, which toString returns and equalType compares
     * against.
     */
    public enum LoadType {
        Residential("Residential"), Commercial("Commercial");

        private final String loadType;

        LoadType(String loadType) {
            this.loadType = loadType;
        }

        /**
         * The comparison ignores case, so "commercial" or "COMMERCIAL" both match Commercial. A
         * null argument gives false, because equalsIgnoreCase returns false for null.
         */
        public boolean equalType(String otherName){
            return (this.loadType != null) && this.loadType.equalsIgnoreCase(otherName);
        }

        @Override
        public String toString() {
            return loadType;
        }
    }
}
