/*
 * Carries one device-list reply, filled by Gson: the devices, a by-type grouping, a timestamp and
 * refresh rate, a global communication status, billing providers and feature flags.
 * isEqualListOfDevices checks whether a new reply holds the same devices by serial number.
 */
package com.evnelio.common.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadDeviceResponse {

    /**
     * Static, so one map is shared by all instances; Gson skips static fields by default, so no
     * reply fills it.
     */
    public static Map<String, String> icons;

    @SerializedName("devices")
    @Expose
    private List<LoadControlElement> Devices = new ArrayList<>();

    @SerializedName("devicesByType")
    @Expose
    private SelreRoWrapper devicesByType;

    /**
     * Primitive long, so a reply without the key leaves 0 rather than null.
     */
    @SerializedName("fieldLastUpdateTS")
    @Expose
    private long fieldLastUpdateTS;

    @SerializedName("updateRefreshRate")
    @Expose
    private Long updateRefreshRate;

    @SerializedName("globalCommunicationStatus")
    @Expose
    private GlobalCommunicationStatus globalCommunicationStatus;

    @SerializedName("billingProviders")
    @Expose
    private List<BillingProvider> billingProviders;

    /**
     * Boxed flags: null means the key was absent, which is distinct from false.
     */
    @SerializedName("isUpdated")
    @Expose
    private Boolean isUpdated;

    @SerializedName("excessPvSupported")
    @Expose
    private Boolean excessPvSupported;

    public List<BillingProvider> getBillingProviders() {
        return billingProviders;
    }

    public LoadDeviceResponse() {
    }

    public List<LoadControlElement> getDevices() {
        return Devices;
    }

    public SelreRoWrapper getDevicesByType() {
        return devicesByType;
    }

    public long getFieldLastUpdateTS() {
        return fieldLastUpdateTS;
    }

    public Long getUpdateRefreshRate() {
        return updateRefreshRate;
    }

    public GlobalCommunicationStatus getGlobalCommunicationStatus() {
        return globalCommunicationStatus;
    }

    public Boolean getIsUpdated() {
        return isUpdated;
    }

    public Boolean getExcessPvSupported() {
        return excessPvSupported;
    }

    public void setDevices(List<LoadControlElement> devices) {
        this.Devices = devices;
    }

    public void setDevicesByType(SelreRoWrapper devicesByType) {
        this.devicesByType = devicesByType;
    }

    public void setFieldLastUpdateTS(long fieldLastUpdateTS) {
        this.fieldLastUpdateTS = fieldLastUpdateTS;
    }

    public void setGlobalCommunicationStatus(GlobalCommunicationStatus globalCommunicationStatus) {
        this.globalCommunicationStatus = globalCommunicationStatus;
    }

    public void setIsUpdated(Boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public void setExcessPvSupported(Boolean excessPvSupported) {
        this.excessPvSupported = excessPvSupported;
    }

    public enum GlobalCommunicationStatus {
        ACTIVE("ACTIVE"), INACTIVE("INACTIVE");

        private final String status;

        GlobalCommunicationStatus(String s) {
            status = s;
        }

        /**
         * Case-insensitive, e.g. ACTIVE.equalsStatus("active") is true; null gives false.
         */
        public boolean equalsStatus(String otherStatus) {
            return (status != null) && status.equalsIgnoreCase(otherStatus);
        }

        public String toString() {
            return this.status;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Equal-size lists count as equal when each own device finds some device in otherList with the
     * same serial number. Order is ignored, so [A, B] against [B, A] gives 2 matches of 2 and
     * returns true. Only serial numbers are compared, not device state.
     */
    public boolean isEqualListOfDevices(List<LoadControlElement> otherList) {
        if (getDevices().size() != otherList.size()) {
            return false;
        }

        // Counts own devices that have a match; the inner break stops one device from being
        // counted more than once.
        int equalItems = 0;
        for (LoadControlElement loadControlElement : getDevices()) {
            for (LoadControlElement controlElementOther : otherList) {
                if (TextUtils.equals(loadControlElement.getSerialNumber(), controlElementOther.getSerialNumber())) {
                    equalItems++;
                    break;
                }
            }
        }

        return equalItems == otherList.size();
    }
}
