/*
 * Serializable catalogue entry. Gson reads id and energyDistance from the annotated fields. year
 * has no annotation and is written only through setYear.
 */
package com.evnelio.common.models.selreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One model year of a catalogue car; year comes from the JSON key, id and energyDistance from
 * the value.
 */
public class CarYear implements Serializable {

    private String year;

    @Expose
    @SerializedName("id")
    private String id;

    /**
     * Boxed, so a missing value stays null rather than 0.
     */
    @Expose
    @SerializedName("energyDistance")
    private Float energyDistance;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getId() {
        return id;
    }

    public Float getEnergyDistance() {
        return energyDistance;
    }
}
