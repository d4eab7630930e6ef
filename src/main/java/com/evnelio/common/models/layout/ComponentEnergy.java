/*
 * Gson model of one component's energy reading. Energy and units can be rewritten; the colours and
 * moduleEnergy are read-only.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Energy of one layout component in the selected period, in the given units ("Wh", "kWh",
 * "MWh"...), with its heat-map colours ("#rrggbb"). moduleEnergy is the per-module value of a
 * group, when the server sends one.
 */
public class ComponentEnergy {

    @Expose
    @SerializedName("energy")
    private float energy;

    @Expose
    @SerializedName("units")
    private String units;

    @Expose
    @SerializedName("color")
    private String color;

    @Expose
    @SerializedName("groupColor")
    private String groupColor;

    /**
     * Boxed, so an absent per-module value stays null, unlike energy, which reads as 0 when
     * missing.
     */
    @Expose
    @SerializedName("moduleEnergy")
    private Double moduleEnergy;

    public float getEnergy() {
        return energy;
    }

    /**
     * When the number is rewritten, the unit must change with it through setUnits, or the two no
     * longer match.
     */
    public void setEnergy(float energy) {
        this.energy = energy;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getColor() {
        return color;
    }

    public String getGroupColor() {
        return groupColor;
    }

    public Double getModuleEnergy() {
        return moduleEnergy;
    }
}
