package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

import java.util.List;

/**
 * Both lists start as null rather than empty, so callers must check before iterating.
 */
public class DeviceByType {

    @a_2
    @c_2("POLESTAR")
    private List<Inverter> inverters = null;

    @a_2
    @c_2("BATTERY")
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
