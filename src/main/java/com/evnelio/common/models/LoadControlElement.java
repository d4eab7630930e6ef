/*
 * Models one load-control device as read from JSON and kept in a cache under its reporter id. Gson
 * fills the exposed fields. updateObject copies a newer instance's values over this one, so any
 * object holding this instance sees the new values. isEqualState, isEqualPowerUsage and
 * isEqualListOfTriggers tell whether a refreshed copy differs in shown state or in metered power.
 * equals and hashCode use reporterId alone, so identity and content are compared separately, and
 * updateConfigToModel pushes the nested config's name and icon to the top-level fields.
 */
package com.evnelio.common.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evnelio.common.utils.UiUtils;

import app.cache.Cacheable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LoadControlElement implements Serializable, Cacheable {

    @Expose
    @SerializedName("serialNumber")
    private String serialNumber;

    /**
     * Filled from the JSON key deviceStatus as a plain string, kept apart from the structured
     * status object read from the key status.
     */
    @Expose
    @SerializedName("deviceStatus")
    private String deviceActiveStatus;

    @Expose
    @SerializedName("iconName")
    private String iconName;

    @Expose
    @SerializedName("name")
    private String deviceName;

    @Expose
    @SerializedName("manufacturer")
    private String manufacturer;

    @Expose
    @SerializedName("model")
    private String model;

    @Expose
    @SerializedName("macAddress")
    private String macAddress;

    @Expose
    @SerializedName("swVersion")
    private String swVersion;

    @Expose
    @SerializedName("type")
    private String deviceType;

    /**
     * Boxed so an absent key stays null; it is the cache key through getObjectId and the only
     * input to equals and hashCode.
     */
    @Expose
    @SerializedName("reporterId")
    private Long reporterId;

    @Expose
    @SerializedName("lastUpdated")
    private String lastUpdated;

    @Expose
    @SerializedName("totalEnergy")
    private Float totalEnergy;

    @Expose
    @SerializedName("excessPVConfiguration")
    private LoadDeviceExcessPVConfiguration deviceExcessPVConfiguration;

    /**
     * Defaults to false and keeps that value when the JSON omits the key.
     */
    @Expose
    @SerializedName("isScenarioSupported")
    private boolean isScenarioSupported = false;

    /**
     * Starts as an empty list so isEqualListOfTriggers can call size on a fresh instance.
     */
    @Expose
    @SerializedName("deviceTriggers")
    private List<LoadDeviceTrigger> deviceTriggers = new ArrayList<>();

    @Expose
    @SerializedName("config")
    private LoadDeviceConfig config;

    @Expose
    @SerializedName("status")
    private DeviceStatus status;

    @Expose
    @SerializedName("remoteOpInfo")
    private LoadRemoteOpInfo remoteOpInfo;

    /**
     * Gives each new instance an empty config and status, so getConfig and getStatus return
     * non-null until a setter or deserialized value replaces them.
     */
    public LoadControlElement() {
        this.config = new LoadDeviceConfig();
        this.status = new DeviceStatus();
    }

    @Override
    public String getObjectId() {
        // The cache id is the reporter id as text, e.g. 42 gives "42"; a null reporter id gives
        // the string "null" through string concatenation.
        return "" + getReporterId();
    }

    /**
     * Overwrites this instance with the other's values but leaves reporterId untouched; an
     * argument that is not a LoadControlElement is ignored.
     */
    @Override
    public void updateObject(Cacheable updateObject) {

        if (updateObject instanceof LoadControlElement) {
            LoadControlElement updatedDeviceInfo = (LoadControlElement) updateObject;
            serialNumber = updatedDeviceInfo.serialNumber;
            deviceActiveStatus = updatedDeviceInfo.deviceActiveStatus;
            iconName = updatedDeviceInfo.iconName;
            deviceName = updatedDeviceInfo.deviceName;
            manufacturer = updatedDeviceInfo.manufacturer;
            model = updatedDeviceInfo.model;
            macAddress = updatedDeviceInfo.macAddress;
            swVersion = updatedDeviceInfo.swVersion;
            deviceType = updatedDeviceInfo.deviceType;
            lastUpdated = updatedDeviceInfo.lastUpdated;
            totalEnergy = updatedDeviceInfo.totalEnergy;
            // Nested objects and the trigger list are assigned by reference, so after this call
            // both instances share the same status, config, remote-op info, triggers and excess-PV
            // objects.
            status = updatedDeviceInfo.status;
            config = updatedDeviceInfo.config;
            remoteOpInfo = updatedDeviceInfo.remoteOpInfo;
            deviceTriggers = updatedDeviceInfo.deviceTriggers;
            deviceExcessPVConfiguration = updatedDeviceInfo.deviceExcessPVConfiguration;
            isScenarioSupported = updatedDeviceInfo.isScenarioSupported;

        }

    }

    public String getObjectType() {
        return getClass().getName();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceActiveStatus() {
        return deviceActiveStatus;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public LoadDeviceConfig getConfig() {
        return config;
    }

    public void setConfig(LoadDeviceConfig config) {
        this.config = config;
    }

    public String getIconName() {
        return iconName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public float getTotalEnergy() {
        // A null total energy, e.g. from a missing key, reads as 0.
        return totalEnergy == null ? 0f : totalEnergy;
    }

    /**
     * Primitive overload: a float literal picks this one, while a Float argument, which may be
     * null, picks the boxed setter further down.
     */
    public void setTotalEnergy(float totalEnergy) {
        this.totalEnergy = totalEnergy;
    }

    public Long getReporterId() {
        return reporterId;
    }

    public boolean isScenarioSupported() {
        return isScenarioSupported;
    }

    public void setDeviceActiveStatus(String deviceActiveStatus) {
        this.deviceActiveStatus = deviceActiveStatus;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setReporterId(Long reporterId) {
        this.reporterId = reporterId;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setTotalEnergy(Float totalEnergy) {
        this.totalEnergy = totalEnergy;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

    public LoadRemoteOpInfo getRemoteOpInfo() {
        return remoteOpInfo;
    }

    public void setRemoteOpInfo(LoadRemoteOpInfo remoteOpInfo) {
        this.remoteOpInfo = remoteOpInfo;
    }

    public LoadDeviceExcessPVConfiguration getDeviceExcessPVConfiguration() {
        return deviceExcessPVConfiguration;
    }

    public void setDeviceExcessPVConfiguration(LoadDeviceExcessPVConfiguration deviceExcessPVConfiguration) {
        this.deviceExcessPVConfiguration = deviceExcessPVConfiguration;
    }

    public void setScenarioSupported(boolean scenarioSupported) {
        isScenarioSupported = scenarioSupported;
    }

    public List<LoadDeviceTrigger> getDeviceTriggers() {
        return deviceTriggers;
    }

    public void setDeviceTriggers(List<LoadDeviceTrigger> deviceTriggers) {
        this.deviceTriggers = deviceTriggers;
    }

    public enum DeviceType {
        UNDEFINED("undefined"), RELAY("relay"), SOCKET("socket"), LEVEL_CTRL("level");

        private final String type;

        DeviceType(String s) {
            type = s;
        }

        /**
         * Case-insensitive match, e.g. RELAY.equalType("Relay") is true; a null argument gives
         * false because equalsIgnoreCase returns false for null.
         */
        public boolean equalType(String otherType) {
            return (type != null) && type.equalsIgnoreCase(otherType);
        }

        public String toString() {
            return this.type;
        }
    }

    /**
     * True when o matches in icon, name, active-status string, remote-op info, status, excess-PV
     * configuration and triggers in order. Serial number, model, energy and the other descriptive
     * fields are not compared, and a null o gives false.
     */
    public boolean isEqualState(LoadControlElement o) {
        if (o == null) {
            return false;
        }

        return (TextUtils.equals(o.getIconName(), getIconName())) &&
                TextUtils.equals(o.getDeviceName(), getDeviceName()) &&
                TextUtils.equals(o.getDeviceActiveStatus(), getDeviceActiveStatus()) &&
                UiUtils.objectsEqual(o.getRemoteOpInfo(), getRemoteOpInfo()) &&
                UiUtils.objectsEqual(o.getStatus(), getStatus()) &&
                UiUtils.objectsEqual(o.getDeviceExcessPVConfiguration(), getDeviceExcessPVConfiguration()) &&
                isEqualListOfTriggers(o.getDeviceTriggers());

    }

    /**
     * Reports equal power usage when both statuses are null or both active power meters are null;
     * otherwise the two meters are compared through UiUtils.objectsEqual.
     */
    public boolean isEqualPowerUsage(LoadControlElement o) {
        if (o == null) {
            return false;
        }

        return ((o.getStatus() == null && getStatus() == null) ||
                (o.getStatus().getActivePowerMeter() == null && getStatus().getActivePowerMeter() == null))
                || UiUtils.objectsEqual(o.getStatus().getActivePowerMeter(), getStatus().getActivePowerMeter());
    }


    /**
     * Compares pairwise in list order: the sizes must match and each index must pass
     * UiUtils.objectsEqual. So [a, b] against [b, a] fails unless a and b themselves compare
     * equal.
     */
    public boolean isEqualListOfTriggers(List<LoadDeviceTrigger> otherList) {
        if (getDeviceTriggers().size() != otherList.size()) {
            return false;
        }

        for (int i = 0; i < getDeviceTriggers().size(); i++) {

            if (!UiUtils.objectsEqual(getDeviceTriggers().get(i), otherList.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Two elements with the same reporter id but different names or status count as equal,
     * matching hashCode; isEqualState is the content comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoadControlElement that = (LoadControlElement) o;
        return reporterId.equals(that.reporterId);

    }

    @Override
    public int hashCode() {
        return Objects.hash(reporterId);
    }

    /**
     * Copies the config's device name and icon name onto the top-level fields, so a null in the
     * config clears them; does nothing when config is null.
     */
    public void updateConfigToModel() {

        if (getConfig() == null) {
            return;
        }

        setDeviceName(getConfig().getDeviceName());
        setIconName(getConfig().getIconName());
    }
}
