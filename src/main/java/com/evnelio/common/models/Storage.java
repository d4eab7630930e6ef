/*
 * Holds one storage status reply in the form Gson maps it: each field is filled from the JSON key
 * named in its SerializedName, and the getters and setters read and write the fields directly,
 * with no checks. Every field is an object or boxed type, so a key missing from the JSON leaves
 * its field null, and callers must test for null before unboxing.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Storage {

    @Expose
    @SerializedName(value = "devicesByType")
    private DeviceByType devicesByType;

    @Expose
    @SerializedName(value = "fieldLastUpdateTS")
    private Long fieldLastUpdateTS;

    @Expose
    @SerializedName(value = "globalCommunicationStatus")
    private String globalCommunicationStatus;

    @Expose
    @SerializedName(value = "httpStatus")
    private Integer httpStatus;

    /**
     * The getter and setter are named getIsUpdated and setIsUpdated, but Gson reads the field and
     * its SerializedName, not these methods.
     */
    @Expose
    @SerializedName(value = "isUpdated")
    private Boolean isUpdated;

    @Expose
    @SerializedName(value = "status")
    private String status;

    @Expose
    @SerializedName(value = "storageInfo")
    private StorageInfo storageInfo;

    @Expose
    @SerializedName(value = "updateRefreshRate")
    private Integer updateRefreshRate;

    /**
     * With Object as the element type, Gson builds each message from whatever the JSON holds. A
     * JSON object becomes a map, a string becomes a String, and a number becomes a Double, so 3
     * arrives as 3.0.
     */
    @Expose
    @SerializedName(value = "warningMessages")
    private List<Object> warningMessages = null;

    @Expose
    @SerializedName(value = "infoMessages")
    private List<Object> infoMessages = null;

    @Expose
    @SerializedName(value = "errorMessages")
    private List<Object> errorMessages = null;

    public DeviceByType getDevicesByType() {
        return devicesByType;
    }

    public void setDevicesByType(DeviceByType devicesByType) {
        this.devicesByType = devicesByType;
    }

    /**
     * Returns the held list itself, so any change a caller makes shows up in this object. It is
     * null when the reply had no errorMessages key.
     */
    public List<Object> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<Object> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public Long getFieldLastUpdateTS() {
        return fieldLastUpdateTS;
    }

    public void setFieldLastUpdateTS(Long fieldLastUpdateTS) {
        this.fieldLastUpdateTS = fieldLastUpdateTS;
    }

    public String getGlobalCommunicationStatus() {
        return globalCommunicationStatus;
    }

    public void setGlobalCommunicationStatus(String globalCommunicationStatus) {
        this.globalCommunicationStatus = globalCommunicationStatus;
    }

    /**
     * Compare this Integer with equals, or unbox it after a null test. Using == on two Integer
     * values above 127 compares references, not values.
     */
    public Integer getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(Integer httpStatus) {
        this.httpStatus = httpStatus;
    }

    public List<Object> getInfoMessages() {
        return infoMessages;
    }

    public void setInfoMessages(List<Object> infoMessages) {
        this.infoMessages = infoMessages;
    }

    public Boolean getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(Boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public StorageInfo getStorageInfo() {
        return storageInfo;
    }

    public void setStorageInfo(StorageInfo storageInfo) {
        this.storageInfo = storageInfo;
    }

    public Integer getUpdateRefreshRate() {
        return updateRefreshRate;
    }

    public void setUpdateRefreshRate(Integer updateRefreshRate) {
        this.updateRefreshRate = updateRefreshRate;
    }

    public List<Object> getWarningMessages() {
        return warningMessages;
    }

    public void setWarningMessages(List<Object> warningMessages) {
        this.warningMessages = warningMessages;
    }

}
