/*
 * Holds one battery's energy figures, state and status as Gson reads them from JSON, plus an
 * InfoBattery sub-object with its identity data. The cache side works through getObjectId, which
 * keys the object by info.deviceId, and updateObject, which overwrites every field from another
 * Battery. The copy constructor performs the same field-by-field copy. The fields are boxed types,
 * so a value missing from the JSON stays null rather than zero. A separate name is kept outside
 * info and is used by getName only while info is null.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import app.cache.Cacheable;

public class Battery implements Serializable, Cacheable {
    @Expose
    @SerializedName("namePlateEnergy")
    private Float namePlateEnergy;
    @Expose
    @SerializedName("remainingEnergy")
    private Float remainingEnergy;
    @Expose
    @SerializedName("fullPackEnergy")
    private Float fullPackEnergy;
    @Expose
    @SerializedName("dischargeEnergy")
    private Float dischargeEnergy;
    @Expose
    @SerializedName("chargeEnergy")
    private Float chargeEnergy;
    @Expose
    @SerializedName("batteryState")
    private String batteryState;
    @Expose
    @SerializedName("estimatedRemainingTime")
    private Integer estimatedRemainingTime;
    @Expose
    @SerializedName("powerSavingMode")
    private Boolean powerSavingMode;
    @Expose
    @SerializedName("lastUpdated")
    private Long lastUpdated;
    @Expose
    @SerializedName("communicationStatus")
    private String communicationStatus;
    @Expose
    @SerializedName("lastCommunicationTime")
    private Long lastCommunicationTime;
    @Expose
    @SerializedName("deviceStatus")
    private String deviceStatus;
    @Expose
    @SerializedName("excessPV")
    private Integer excessPV;
    /**
     * Holds device ID, manufacturer, model, name and serials. The getters and setters for those
     * fields, except getName, go through info with no null check, so they throw
     * NullPointerException until info has been set.
     */
    @Expose
    @SerializedName("info")
    private InfoBattery info;
    /**
     * Carries no Gson annotations, so only the String constructor, the copy constructor and
     * updateObject set it; setName writes info.name and never this field.
     */
    private String name;

    /**
     * Leaves info null, so getName returns this name, and getObjectId and getPortiaSN return "",
     * until info is set.
     */
    public Battery(String name) {
        this.name = name;
    }

    public String getBatteryState() {
        return this.batteryState;
    }

    public Float getChargeEnergy() {
        return this.chargeEnergy;
    }

    public String getCommunicationStatus() {
        return this.communicationStatus;
    }

    public Long getDeviceID() {
        return this.info.deviceId;
    }

    public String getDeviceStatus() {
        return this.deviceStatus;
    }

    public Float getDischargeEnergy() {
        return this.dischargeEnergy;
    }

    public Integer getEstimatedRemainingTime() {
        return this.estimatedRemainingTime;
    }

    public Integer getExcessPV() {
        return this.excessPV;
    }

    public Float getFullPackEnergy() {
        return this.fullPackEnergy;
    }

    public InfoBattery getInfo() {
        return this.info;
    }

    public Long getLastCommunicationTime() {
        return this.lastCommunicationTime;
    }

    public Long getLastUpdated() {
        return this.lastUpdated;
    }

    public String getManufacturer() {
        return this.info.manufacturer;
    }

    public String getModel() {
        return this.info.model;
    }

    /**
     * Falls back to the name field only when info is null; once info exists its name wins, even if
     * that is null. After new Battery("A") and setInfo(x), getName returns x's name, not "A".
     */
    public String getName() {
        return this.info == null ? this.name : this.info.name;
    }

    public Float getNamePlateEnergy() {
        return this.namePlateEnergy;
    }

    /**
     * Cache key is the device ID as decimal text, so deviceId 1024 gives "1024". With no info or
     * no deviceId it is "", so every such battery reports the same key.
     */
    @Override
    public String getObjectId() {
        InfoBattery infoBattery = this.info;
        return (infoBattery == null || infoBattery.deviceId == null) ? "" : String.valueOf(this.info.deviceId);
    }

    /**
     * Returns the fully qualified class name, which is the same for every instance.
     */
    public String getObjectType() {
        return Battery.class.getName();
    }

    /**
     * Like getObjectId, reports a missing info or serial as "" instead of null.
     */
    public String getPortiaSN() {
        InfoBattery infoBattery = this.info;
        return (infoBattery == null || infoBattery.portiaSN == null) ? "" : this.info.portiaSN;
    }

    public Boolean getPowerSavingMode() {
        return this.powerSavingMode;
    }

    public Float getRemainingEnergy() {
        return this.remainingEnergy;
    }

    public String getSerialNumber() {
        return this.info.serialNumber;
    }

    public void setBatteryState(String batteryState) {
        this.batteryState = batteryState;
    }

    public void setChargeEnergy(Float chargeEnergy) {
        this.chargeEnergy = chargeEnergy;
    }

    public void setCommunicationStatus(String communicationStatus) {
        this.communicationStatus = communicationStatus;
    }

    public void setDeviceID(Long deviceId) {
        this.info.deviceId = deviceId;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDischargeEnergy(Float dischargeEnergy) {
        this.dischargeEnergy = dischargeEnergy;
    }

    public void setEstimatedRemainingTime(Integer estimatedRemainingTime) {
        this.estimatedRemainingTime = estimatedRemainingTime;
    }

    public void setExcessPV(Integer excessPV) {
        this.excessPV = excessPV;
    }

    public void setFullPackEnergy(Float fullPackEnergy) {
        this.fullPackEnergy = fullPackEnergy;
    }

    public void setInfo(InfoBattery infoBattery) {
        this.info = infoBattery;
    }

    public void setLastCommunicationTime(Long lastCommunicationTime) {
        this.lastCommunicationTime = lastCommunicationTime;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setManufacturer(String manufacturer) {
        this.info.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.info.model = model;
    }

    public void setName(String name) {
        this.info.name = name;
    }

    public void setNamePlateEnergy(Float namePlateEnergy) {
        this.namePlateEnergy = namePlateEnergy;
    }

    public void setPortiaSN(String portiaSN) {
        this.info.portiaSN = portiaSN;
    }

    public void setPowerSavingMode(Boolean powerSavingMode) {
        this.powerSavingMode = powerSavingMode;
    }

    public void setRemainingEnergy(Float remainingEnergy) {
        this.remainingEnergy = remainingEnergy;
    }

    public void setSerialNumber(String serialNumber) {
        this.info.serialNumber = serialNumber;
    }

    /**
     * Overwrites every field, including name, from another Battery. Any other Cacheable, or null,
     * fails the instanceof check and is ignored. info is assigned by reference, so both objects
     * then share one InfoBattery, and a later setModel or setSerialNumber on either shows in both.
     */
    @Override
    public void updateObject(Cacheable cacheable) {
        if (cacheable instanceof Battery) {
            Battery battery = (Battery) cacheable;
            this.namePlateEnergy = battery.namePlateEnergy;
            this.remainingEnergy = battery.remainingEnergy;
            this.fullPackEnergy = battery.fullPackEnergy;
            this.dischargeEnergy = battery.dischargeEnergy;
            this.chargeEnergy = battery.chargeEnergy;
            this.batteryState = battery.batteryState;
            this.estimatedRemainingTime = battery.estimatedRemainingTime;
            this.powerSavingMode = battery.powerSavingMode;
            this.lastUpdated = battery.lastUpdated;
            this.communicationStatus = battery.communicationStatus;
            this.lastCommunicationTime = battery.lastCommunicationTime;
            this.deviceStatus = battery.deviceStatus;
            this.excessPV = battery.excessPV;
            this.info = battery.info;
            this.name = battery.name;
        }
    }

    /**
     * Copies the same fields as updateObject, with info again shared by reference. A null argument
     * yields a Battery whose every field is null.
     */
    public Battery(Battery battery) {
        if (battery != null) {
            this.namePlateEnergy = battery.namePlateEnergy;
            this.remainingEnergy = battery.remainingEnergy;
            this.fullPackEnergy = battery.fullPackEnergy;
            this.dischargeEnergy = battery.dischargeEnergy;
            this.chargeEnergy = battery.chargeEnergy;
            this.batteryState = battery.batteryState;
            this.estimatedRemainingTime = battery.estimatedRemainingTime;
            this.powerSavingMode = battery.powerSavingMode;
            this.lastUpdated = battery.lastUpdated;
            this.communicationStatus = battery.communicationStatus;
            this.lastCommunicationTime = battery.lastCommunicationTime;
            this.deviceStatus = battery.deviceStatus;
            this.excessPV = battery.excessPV;
            this.name = battery.name;
            this.info = battery.info;
        }
    }

    /**
     * Identity block read from the JSON key "info". As a non-static inner class, each instance
     * belongs to an enclosing Battery. The reporterId accessors read and write deviceId, and
     * swVersion has no accessor on Battery itself.
     */
    private class InfoBattery implements Serializable {
        @Expose
        @SerializedName("deviceId")
        private Long deviceId;
        @Expose
        @SerializedName("manufacturer")
        private String manufacturer;
        @Expose
        @SerializedName("model")
        private String model;
        @Expose
        @SerializedName("name")
        private String name;
        @Expose
        @SerializedName("portiaSN")
        private String portiaSN;
        @Expose
        @SerializedName("serialNumber")
        private String serialNumber;
        @Expose
        @SerializedName("swVersion")
        private String swVersion;

        public String getManufacturer() {
            return this.manufacturer;
        }

        public String getModel() {
            return this.model;
        }

        public String getName() {
            return this.name;
        }

        public String getPortiaSN() {
            return this.portiaSN;
        }

        public Long getReporterId() {
            return this.deviceId;
        }

        public String getSerialNumber() {
            return this.serialNumber;
        }

        public String getSwVersion() {
            return this.swVersion;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPortiaSN(String portiaSN) {
            this.portiaSN = portiaSN;
        }

        public void setReporterId(Long deviceId) {
            this.deviceId = deviceId;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public void setSwVersion(String swVersion) {
            this.swVersion = swVersion;
        }
    }
}
