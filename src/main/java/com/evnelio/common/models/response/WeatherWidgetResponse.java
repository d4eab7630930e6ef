/*
 * Read-only weather model that Gson fills by reflection, mapping each field from the JSON key
 * named in its @SerializedName. There are no setters, so parsing is the only way values arrive.
 * The outer object holds two nested holders and a forecast list. Each of these stays null when its
 * key is missing, so callers must null-check them before reading into them.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Weather of a site from the services API: live weather, sunrise/sunset ("HH:mm"), the unit
 * system the values are in, and the coming days.
 */
public class WeatherWidgetResponse {

    @Expose
    @SerializedName("liveWeather")
    private LiveWeather liveWeather;

    @Expose
    @SerializedName("systemUnit")
    private String systemUnit;

    @Expose
    @SerializedName("sunTime")
    private SunTime sunTime;

    /**
     * Returned as the same list object, not a copy, so changes a caller makes show up in this
     * model.
     */
    @Expose
    @SerializedName("weatherForecasts")
    private List<WeatherSingleForecastResponse> weatherForecasts;

    public LiveWeather getLiveWeather() {
        return liveWeather;
    }

    public String getSystemUnit() {
        return systemUnit;
    }

    public SunTime getSunTime() {
        return sunTime;
    }

    public List<WeatherSingleForecastResponse> getWeatherForecasts() {
        return weatherForecasts;
    }

    /**
     * The numeric readings are primitive floats, so a missing key reads as 0 and can't be told
     * apart from a real zero.
     */
    public static class LiveWeather {

        @Expose
        @SerializedName("currentTemp")
        private float currentTemp;

        @Expose
        @SerializedName("currentCondition")
        private String currentCondition;

        @Expose
        @SerializedName("feelsLike")
        private float feelsLike;

        @Expose
        @SerializedName("windSpeed")
        private float windSpeed;

        @Expose
        @SerializedName("humidity")
        private float humidity;

        public float getCurrentTemp() {
            return currentTemp;
        }

        public String getCurrentCondition() {
            return currentCondition;
        }

        public float getFeelsLike() {
            return feelsLike;
        }

        public float getWindSpeed() {
            return windSpeed;
        }

        public float getHumidity() {
            return humidity;
        }
    }

    /**
     * Both times stay as the raw strings from the JSON; nothing here parses them.
     */
    public static class SunTime {

        @Expose
        @SerializedName("sunriseHour")
        private String sunriseHour;

        @Expose
        @SerializedName("sunsetHour")
        private String sunsetHour;

        public String getSunriseHour() {
            return sunriseHour;
        }

        public String getSunsetHour() {
            return sunsetHour;
        }
    }
}
