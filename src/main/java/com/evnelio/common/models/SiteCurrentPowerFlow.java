/*
 * Snapshot of a site's current power flow: a unit, a refresh rate, the GRID, LOAD, PV and STORAGE
 * elements, a charger under the SELRERO key, the connections and a load type. It is built either
 * by Gson from JSON or by the second constructor from a CurrentPowerFlow. That constructor maps
 * the source's load type onto this class's enum and wraps the source's charger in a new
 * PowerFlowCharger. getLoadType reports Residential whenever no load type is stored.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evnelio.common.models.selreRo.PowerFlowCharger;

import java.util.List;

public class SiteCurrentPowerFlow {

    @Expose
    @SerializedName("unit")
    private String unit;
    @Expose
    @SerializedName("GRID")
    private PowerFlowElement gridElement;
    @Expose
    @SerializedName("updateRefreshRate")
    private Long updateRefreshRate;
    @Expose
    @SerializedName("LOAD")
    private PowerFlowElement loadElement;
    @Expose
    @SerializedName("PV")
    private PowerFlowElement pvElement;
    @Expose
    @SerializedName("STORAGE")
    private PowerFlowElement storageElement;
    @Expose
    @SerializedName("SELRERO")
    private PowerFlowCharger powerFLowCharger;
    @Expose
    @SerializedName("connections")
    private List<PowerFlowConnection> connections;

    @Expose
    @SerializedName("loadType")
    private LoadType loadType;


    public SiteCurrentPowerFlow() {
    }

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
     * Falls back to Residential when the JSON has no loadType, or has a value that Gson could not
     * map to a constant and so left null.
     */
    public LoadType getLoadType() {
        return loadType == null ? LoadType.Residential : loadType;
    }

    public PowerFlowCharger getPowerFlowCharger() {
        return powerFLowCharger;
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

    public Long getUpdateRefreshRate() {
        return updateRefreshRate;
    }

    public void setConnections(List<PowerFlowConnection> connections) {
        this.connections = connections;
    }

    public void setGridElement(PowerFlowElement gridElement) {
        this.gridElement = gridElement;
    }

    public void setLoadElement(PowerFlowElement loadElement) {
        this.loadElement = loadElement;
    }

    public void setPowerFLowCharger(PowerFlowCharger powerFLowCharger) {
        this.powerFLowCharger = powerFLowCharger;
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
     * Stores the results of the source's getters as they are. Only the charger is rebuilt into a
     * new object.
     */
    public SiteCurrentPowerFlow(CurrentPowerFlow currentPowerFlow) {
        this.unit = currentPowerFlow.getUnit();
        this.gridElement = currentPowerFlow.getGridElement();
        this.updateRefreshRate = currentPowerFlow.getUpdateRefreshRate();
        this.loadElement = currentPowerFlow.getLoadElement();
        this.pvElement = currentPowerFlow.getPvElement();
        this.storageElement = currentPowerFlow.getStorageElement();
        this.connections = currentPowerFlow.getConnections();
        // Any source load type other than Commercial becomes Residential. Because equals is called
        // on the source's value, the source's getLoadType must not return null.
        this.loadType = currentPowerFlow.getLoadType().equals(CurrentPowerFlow.LoadType.Commercial) ? LoadType.Commercial : LoadType.Residential;
        // A null charger stays null. Otherwise it is converted through the PowerFlowCharger
        // constructor that takes the source's charger type.
        this.powerFLowCharger = currentPowerFlow.getPowerFlowChargerNew() != null ? new PowerFlowCharger(currentPowerFlow.getPowerFlowChargerNew()) : null;
    }

    /**
     * Each constant keeps its own name as a string, which toString returns and equalType compares
     * against.
     */
    public static enum LoadType {
        Residential("Residential"),
        Commercial("Commercial");

        private final String loadType;

        LoadType(String loadType) {
            this.loadType = loadType;
        }

        /**
         * Case-insensitive, so "commercial" matches Commercial. A null argument gives false.
         */
        public boolean equalType(String type) {
            return (this.loadType != null) && this.loadType.equalsIgnoreCase(type);
        }

        @Override
        public String toString() {
            return loadType;
        }
    }

}
