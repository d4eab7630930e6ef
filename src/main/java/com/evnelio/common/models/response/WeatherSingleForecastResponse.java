/*
 * Read-only Gson model of one forecast day.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One day of the weather-widget forecast; weatherDate is "yyyy-MM-dd".
 */
public class WeatherSingleForecastResponse {

    /**
     * Kept as the text that was sent, so it must be parsed before dates can be compared.
     */
    @Expose
    @SerializedName("weatherDate")
    private String weatherDate;

    /**
     * Primitive floats, so a missing high or low reads as 0, which cannot be told from a real
     * reading of zero.
     */
    @Expose
    @SerializedName("tempHigh")
    private float tempHigh;

    @Expose
    @SerializedName("tempLow")
    private float tempLow;

    @Expose
    @SerializedName("description")
    private String description;

    public String getWeatherDate() {
        return weatherDate;
    }

    public float getTempHigh() {
        return tempHigh;
    }

    public float getTempLow() {
        return tempLow;
    }

    public String getDescription() {
        return description;
    }
}
