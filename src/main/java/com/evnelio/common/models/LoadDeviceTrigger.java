/*
 * Describes one scheduled trigger for a load device: enabled and smart-saver flags, start and end
 * times, minimum and maximum on-durations, and the days it runs. Gson fills the exposed fields,
 * while id is a local int kept apart from the server's triggerId. The copy constructor builds a
 * second instance from the exposed fields. LoadControlElement.isEqualListOfTriggers compares
 * trigger lists index by index through UiUtils.objectsEqual, which sees the equals defined here.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evnelio.common.utils.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoadDeviceTrigger implements Serializable {

    @SerializedName("triggerId")
    @Expose
    private Long triggerId;

    @SerializedName("enable")
    @Expose
    private Boolean enable;

    /**
     * Defaults to false rather than null when the key is absent, unlike enable.
     */
    @SerializedName("smartSaver")
    @Expose
    private Boolean smartSaver = false;

    @SerializedName("startTime")
    @Expose
    private Integer startTime;

    @SerializedName("endTime")
    @Expose
    private Integer endTime;

    @SerializedName("minOnDuration")
    @Expose
    private Integer minOnDuration;

    @SerializedName("maxOnDuration")
    @Expose
    private Integer maxOnDuration;

    /**
     * Starts empty so a trigger built with the no-argument constructor has a non-null day list.
     */
    @SerializedName("scheduledDays")
    @Expose
    private List<String> scheduledDays = new ArrayList<>();

    private int id;

    public LoadDeviceTrigger() {
    }

    /**
     * Copies each exposed field through the setters. The id stays at its default 0, and the
     * scheduledDays list is shared with the source rather than copied, so editing that list's
     * contents changes both triggers.
     */
    public LoadDeviceTrigger(LoadDeviceTrigger trigger) {
        setTriggerId(trigger.getTriggerId());
        setEnable(trigger.getEnable());
        setStartTime(trigger.getStartTime());
        setSmartSaver(trigger.getSmartSaver());
        setEndTime(trigger.getEndTime());
        setMinOnDuration(trigger.getMinOnDuration());
        setMaxOnDuration(trigger.getMaxOnDuration());
        setScheduledDays(trigger.getScheduledDays());
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public Boolean getEnable() {
        return enable;
    }

    public Boolean getSmartSaver() {
        return smartSaver;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public Integer getEndTime() {
        return endTime;
    }

    public Integer getMinOnDuration() {
        return minOnDuration;
    }

    public Integer getMaxOnDuration() {
        return maxOnDuration;
    }

    /**
     * Returns the live list, so changes made by the caller alter this trigger.
     */
    public List<String> getScheduledDays() {
        return scheduledDays;
    }


    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void setSmartSaver(Boolean smartSaver) {
        this.smartSaver = smartSaver;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }

    public void setMinOnDuration(Integer minOnDuration) {
        this.minOnDuration = minOnDuration;
    }

    public void setMaxOnDuration(Integer maxOnDuration) {
        this.maxOnDuration = maxOnDuration;
    }

    public void setScheduledDays(List<String> scheduledDays) {
        this.scheduledDays = scheduledDays;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Field-by-field equality that includes the local id and compares scheduledDays through
     * UiUtils.listsEqual. A null argument gives false.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        LoadDeviceTrigger that = (LoadDeviceTrigger) o;

        // Each boxed field goes through UiUtils.objectsEqual; id is boxed with Integer.valueOf
        // first so the same helper can take it.
        return UiUtils.objectsEqual(this.getEnable(), that.getEnable()) &&
                UiUtils.objectsEqual(this.getTriggerId(), that.getTriggerId()) &&
                UiUtils.objectsEqual(this.getSmartSaver(), that.getSmartSaver()) &&
                UiUtils.objectsEqual(this.getEndTime(), that.getEndTime()) &&
                UiUtils.objectsEqual(this.getStartTime(), that.getStartTime()) &&
                UiUtils.objectsEqual(Integer.valueOf(this.getId()), Integer.valueOf(that.getId())) &&
                UiUtils.objectsEqual(this.getMaxOnDuration(), that.getMaxOnDuration()) &&
                UiUtils.objectsEqual(this.getMinOnDuration(), that.getMinOnDuration()) &&
                UiUtils.listsEqual(this.getScheduledDays(), that.getScheduledDays());
    }
}
