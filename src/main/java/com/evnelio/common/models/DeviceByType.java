/*
 * Groups devices parsed by Gson by their JSON type key: the "POLESTAR" list becomes the inverters
 * and the "BATTERY" list becomes the batteries. Each list stays null when its key is absent.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceByType {

    @Expose
    @SerializedName("POLESTAR")
    private List<Inverter> inverters = null;

    @Expose
    @SerializedName("BATTERY")
    private List<Battery> batteries = null;

    public List<Battery> getBatteries() {
        return batteries;
    }

    public List<Inverter> getInverters() {
        return inverters;
    }

    public void setBatteries(List<Battery> batteries) {
        this.batteries = batteries;
    }

    public void setInverters(List<Inverter> inverters) {
        this.inverters = inverters;
    }
}
