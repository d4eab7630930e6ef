/*
 * Status of a controllable device as read by Gson: level, schedule start and end times, schedule
 * type, active trigger, measured temperature and active power reading. The two enums compare the
 * raw type strings against known values, ignoring case. equals compares only level, times,
 * schedule type and trigger.
 */
package com.evnelio.common.models;

import android.text.TextUtils;

import com.evnelio.common.utils.UiUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceStatus implements Serializable {

    @Expose
    @SerializedName("level")
    private Integer level;

    @Expose
    @SerializedName("startTime")
    private Long startTime;

    @Expose
    @SerializedName("endTime")
    private Long endTime;

    @Expose
    @SerializedName("scheduleType")
    private String scheduleType;//ENUM: SMART, SIMPLE, EXCESS_PV
    @Expose
    @SerializedName("activeTrigger")
    private String activeTrigger;//ENUM: MANUAL, SCHEDULE, OVERRIDE
    @Expose
    @SerializedName("measuredTemperature")
    private Float measuredTemperature;//float

    @Expose
    @SerializedName("activePowerMeter")
    private Long activePowerMeter;//long

    /**
     * equalType ignores case and is false for null, so SMART.equalType("smart") is true and
     * SMART.equalType(null) is false.
     */
    public enum ScheduleType {
        SMART("SMART"), SIMPLE("SIMPLE"), EXCESS_PV("EXCESS_PV");

        private final String type;

        ScheduleType(String s) {
            type = s;
        }

        public boolean equalType(String otherName) {
            return (otherName != null) && type.equalsIgnoreCase(otherName);
        }

        @Override
        public String toString() {
            return this.type;
        }
    }

    /**
     * Follows the same case-insensitive, null-rejecting comparison as ScheduleType, for the
     * activeTrigger string.
     */
    public enum triggerType {
        MANUAL("MANUAL"), SCHEDULE("SCHEDULE"), OVERRIDE("OVERRIDE");

        private final String type;

        triggerType(String s) {
            type = s;
        }

        public boolean equalType(String otherName) {
            return (otherName != null) && type.equalsIgnoreCase(otherName);
        }

        @Override
        public String toString() {
            return this.type;
        }
    }

    public Long getActivePowerMeter() {
        return activePowerMeter;
    }

    public void setActivePowerMeter(Long activePowerMeter) {
        this.activePowerMeter = activePowerMeter;
    }

    public String getActiveTrigger() {
        return activeTrigger;
    }

    public void setActiveTrigger(String activeTrigger) {
        this.activeTrigger = activeTrigger;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * A missing level is reported as 0, so equals treats an absent level and a level of 0 as the
     * same.
     */
    public Integer getLevel() {
        if(level!=null){
            return level;
        }else{
            return 0;
        }
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Float getMeasuredTemperature() {
        return measuredTemperature;
    }

    public void setMeasuredTemperature(Float measuredTemperature) {
        this.measuredTemperature = measuredTemperature;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * Measured temperature and active power are not compared, so two statuses that differ only in
     * those fields count as equal. TextUtils.equals treats two null strings as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        DeviceStatus other = (DeviceStatus) obj;

        return UiUtils.objectsEqual(getLevel(), other.getLevel())
                && UiUtils.objectsEqual(getStartTime(),other.getStartTime())
                && UiUtils.objectsEqual(getEndTime(),other.getEndTime())
                && TextUtils.equals(getScheduleType(),other.getScheduleType())
                && TextUtils.equals(getActiveTrigger(),other.getActiveTrigger())
                ;
    }
}
