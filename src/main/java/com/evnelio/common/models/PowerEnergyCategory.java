/*
 * Plain mutable holder, without serialisation annotations, that pairs a measurement name with its
 * DateSeries list; callers fill it through the setters.
 */
package com.evnelio.common.models;

import java.util.List;

/**
 * One chart series (e.g. "solarProduction", "consumption"): its measurement name and its points.
 */
public class PowerEnergyCategory {

    private String measurementName;

    private List<DateSeries> dateSeries;

    public PowerEnergyCategory() {
    }

    public String getMeasurementName() {
        return measurementName;
    }

    public void setMeasurementName(String measurementName) {
        this.measurementName = measurementName;
    }

    public List<DateSeries> getDateSeries() {
        return dateSeries;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setDateSeries(List<DateSeries> dateSeries) {
        this.dateSeries = dateSeries;
    }
}
