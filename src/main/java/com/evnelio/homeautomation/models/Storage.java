package com.evnelio.homeautomation.models;

import d.e.e.x.a;
import d.e.e.x.c_2;

import java.util.List;

/**
 * Every field uses a boxed type or a list with no default, so each getter may return null;
 * unboxing a null Long, Integer or Boolean throws NullPointerException.
 */
public class Storage {

    @a
    @c_2(value = "devicesByType")
    private DeviceByType devicesByType;

    @a
    @c_2(value = "fieldLastUpdateTS")
    private Long fieldLastUpdateTS;

    @a
    @c_2(value = "globalCommunicationStatus")
    private String globalCommunicationStatus;

    @a
    @c_2(value = "httpStatus")
    private Integer httpStatus;

    @a
    @c_2(value = "isUpdated")
    private Boolean isUpdated;

    @a
    @c_2(value = "status")
    private String status;

    @a
    @c_2(value = "storageInfo")
    private StorageInfo storageInfo;

    @a
    @c_2(value = "updateRefreshRate")
    private Integer updateRefreshRate;

    /**
     * The three message lists start as null rather than empty, so callers must check for null
     * before iterating.
     */
    @a
    @c_2(value = "warningMessages")
    private List<Object> warningMessages = null;

    @a
    @c_2(value = "infoMessages")
    private List<Object> infoMessages = null;

    @a
    @c_2(value = "errorMessages")
    private List<Object> errorMessages = null;

    public DeviceByType getDevicesByType() {
        return devicesByType;
    }

    /**
     * Setters store the reference as given; no copy is made and null is accepted.
     */
    public void setDevicesByType(DeviceByType devicesByType) {
        this.devicesByType = devicesByType;
    }

    /**
     * Returns the stored list itself, so changes made through it are visible in this object.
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

    /**
     * Returns the boxed value; a null here must not be used directly in a boolean condition.
     */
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
