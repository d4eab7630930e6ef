/*
 * Simple XML model of a site's forecast list: the root is WeatherForecastDto, and each inline
 * DailyWeatherForecastDto element becomes a WeatherForecast.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.WeatherForecast;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The daily forecasts of a site (field/{siteId}/weatherForecast, XML).
 */
@Root(name = "WeatherForecastDto", strict = false)
public class WeatherForecastResponse {

    /**
     * Not required, so a reply with no days leaves the list null.
     */
    @ElementList(entry = "DailyWeatherForecastDto", inline = true, required = false)
    private List<WeatherForecast> forecastList;

    public WeatherForecastResponse() {
    }

    public List<WeatherForecast> getForecastList() {
        return forecastList;
    }
}
