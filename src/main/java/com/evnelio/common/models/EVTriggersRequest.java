package com.evnelio.common.models;

import com.evnelio.common.models.selreRo.SelreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EVTriggersRequest implements Serializable {

    @Expose
    @SerializedName("mode")
    String mode;

    @Expose
    @SerializedName("triggers")
    List<LoadDeviceTrigger> triggers;

    /**
     * Changes the passed trigger in place: a null id becomes 0, and null or empty days become all
     * seven days.
     */
    public EVTriggersRequest(LoadDeviceTrigger loadDeviceTrigger, SelreRo currentEV){
        //1. By default we can set the triggerId to 0.
        if(loadDeviceTrigger.getTriggerId() == null){
            loadDeviceTrigger.setTriggerId(0l);
        }
        //2. By default we should set schedule days to ALL.
        if(loadDeviceTrigger.getScheduledDays()== null || loadDeviceTrigger.getScheduledDays().isEmpty()){
            loadDeviceTrigger.setScheduledDays(new ArrayList<>(Arrays.asList("SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY")));
        }

        //3. Mode should be updated according to trigger.
        //if one of the triggers enable is on make the mode as AUTO.
        boolean excessPVValue = currentEV.getExcessPV()!=null && currentEV.getExcessPV().equals(-1);

        if((loadDeviceTrigger.getEnable() != null && loadDeviceTrigger.getEnable()) || excessPVValue){
            mode = "AUTO";
        }else{
            mode = "MANUAL";
        }

        //4 Setting the trigger to triggers list
        triggers = new ArrayList<>();
        triggers.add(loadDeviceTrigger);
    }

    /**
     * Defaults every trigger in place, the same way as the single-trigger constructor.
     */
    public EVTriggersRequest(List<LoadDeviceTrigger> loadDeviceTriggers,  SelreRo currentEV){

        triggers = new ArrayList<>();
        int activeSchedulersCount = 0;

        for (LoadDeviceTrigger trigger:loadDeviceTriggers
             ) {
            //1. By default we can set the triggerId to 0.
            if(trigger.getTriggerId() == null){
                trigger.setTriggerId(0l);
            }

            //2. By default we should set schedule days to ALL.
            if(trigger.getScheduledDays()== null || trigger.getScheduledDays().isEmpty()){
                trigger.setScheduledDays(new ArrayList<>(Arrays.asList("SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY")));
            }


            //3. Mode should be updated according to trigger.
            //if one of the triggers enable is on make the mode as AUTO.
            boolean excessPVValue = currentEV.getExcessPV()!=null && currentEV.getExcessPV().equals(-1);

            // The mode set inside the loop is overwritten after it. Only the count of active
            // triggers matters.
            if((trigger.getEnable() != null && trigger.getEnable()) || excessPVValue){
                mode = "AUTO";
                activeSchedulersCount++;
            }else{
                mode = "MANUAL";
                            }

            triggers.add(trigger);
        }

        // Example: three triggers with one enabled gives AUTO. None enabled and excess PV off
        // gives MANUAL.
        if(activeSchedulersCount > 0){
            mode = "AUTO";
        }else{
            mode = "MANUAL";
        }
        // An empty list still gives AUTO, although no trigger is active.
        if(loadDeviceTriggers.size() == 0){
            mode = "AUTO";
        }


    }

    public void setTriggers(List<LoadDeviceTrigger> triggers) {
        this.triggers = triggers;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<LoadDeviceTrigger> getTriggers() {
        return triggers;
    }

    public String getMode() {
        return mode;
    }
}
