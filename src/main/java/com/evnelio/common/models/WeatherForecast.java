/*
 * Describes one day's forecast. It is parsed from a DailyWeatherForecastDto XML element, built
 * from a ForecastWeatherData, or derived from the current WeatherData, and it is passed between
 * components as a Parcelable. Only the low temperature uses a nested holder with a unit and a NaN
 * default. High temperature, feels-like, humidity and wind speed are plain floats that start at 0.
 * The date lives in a GregorianCalendar, which the parcel carries as a Serializable.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.dashboard.charts3.TranslationManager;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "DailyWeatherForecastDto", strict = false)
public class WeatherForecast implements Parcelable {
    /**
     * Android rebuilds forecasts through this field; createFromParcel uses the public parcel
     * constructor.
     */
    public static final Parcelable.Creator<WeatherForecast> CREATOR = new Parcelable.Creator<WeatherForecast>() {
        @Override
        public WeatherForecast createFromParcel(Parcel source) {
            return new WeatherForecast(source);
        }

        @Override
        public WeatherForecast[] newArray(int size) {
            return new WeatherForecast[size];
        }
    };
    @Element(name = "condition", required = false)
    private String condition;
    @Element(name = "imageName", required = false)
    private String conditionIcon;
    @Element(name = "date", required = false)
    private GregorianCalendar date;
    @Element(name = "feelsLike", required = false)
    private float feelsLike;
    @Element(name = "humidity", required = false)
    private float humidity;
    @Element(name = "temperatureHigh", required = false)
    private float maxTemp;
    /**
     * Unlike the other numbers, this is a holder, so the low temperature keeps its unit attribute.
     */
    @Element(name = "temperatureLow", required = false)
    private TemperatureLow minTemperature;
    @Element(name = "sunrise", required = false)
    private String sunrise;
    @Element(name = "sunset", required = false)
    private String sunset;
    @Element(name = "windSpeed", required = false)
    private float windSpeed;

    /**
     * Pairs the low temperature's element text with its unit attribute. It is parceled unit first,
     * then value.
     */
    public static class TemperatureLow implements Parcelable {
        public static final Parcelable.Creator<TemperatureLow> CREATOR = new Parcelable.Creator<TemperatureLow>() {
            @Override
            public TemperatureLow createFromParcel(Parcel source) {
                return new TemperatureLow(source);
            }

            @Override
            public TemperatureLow[] newArray(int size) {
                return new TemperatureLow[size];
            }
        };
        @Text(required = false)
        public float value = Float.NaN;
        @Attribute(required = false)
        public String unit;

        public TemperatureLow() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.unit);
            dest.writeFloat(this.value);
        }

        protected TemperatureLow(Parcel in) {
            this.unit = in.readString();
            this.value = in.readFloat();
        }
    }

    public WeatherForecast() {
    }

    /**
     * Stores the condition already translated, using the forecast's "API_" key string. Sunrise and
     * sunset become "", and feels-like, humidity and wind speed keep their default 0.
     */
    public WeatherForecast(ForecastWeatherData forecastWeatherData) {
        this.date = new GregorianCalendar();
        this.date.setTime(forecastWeatherData.getForecastDate());
        this.minTemperature = new TemperatureLow();
        this.minTemperature.value = forecastWeatherData.getTempLow();
        this.minTemperature.unit = forecastWeatherData.getTempUnit();
        this.maxTemp = forecastWeatherData.getTempHigh();
        this.condition = TranslationManager.getInstance().translate(forecastWeatherData.getCurrentConditionKeyString());
        this.conditionIcon = forecastWeatherData.getCurrentConditionIcon();
        this.sunrise = "";
        this.sunset = "";
    }

    /**
     * The current temperature fills the maximum-temperature slot. The minimum is set to the fixed
     * value -500 with no unit, and the date is the moment of construction. Here the condition is
     * copied untranslated, unlike in the ForecastWeatherData constructor.
     */
    public WeatherForecast(WeatherData weatherData) {
        setCondition(weatherData.getCurrentCondition());
        setConditionIcon(weatherData.getCurrentConditionIcon());
        setSunrise(weatherData.getSunrise());
        setSunset(weatherData.getSunset());
        setMaxTemperature(weatherData.getCurrentTemperature());
        setFeelsLike(weatherData.getFeelsLike());
        setWindSpeed(weatherData.getWindSpeed());
        setHumidity(weatherData.getHumidity());
        setMinTemperature(-500.0f);
        setDate(System.currentTimeMillis());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCondition() {
        return this.condition;
    }

    public String getConditionIcon() {
        return this.conditionIcon;
    }

    public Calendar getDate() {
        return this.date;
    }

    public float getFeelsLike() {
        return this.feelsLike;
    }

    public float getHumidity() {
        return this.humidity;
    }

    public float getMaxTemperature() {
        return this.maxTemp;
    }

    /**
     * NaN when no temperatureLow element or setter supplied a holder.
     */
    public float getMinTemperature() {
        TemperatureLow temperatureLow = this.minTemperature;
        return temperatureLow != null ? temperatureLow.value : Float.NaN;
    }

    public String getMinTemperatureUnit() {
        String unit;
        // "" when the holder or its unit is missing; after setMinTemperature the unit is always
        // missing.
        return (this.minTemperature == null || (unit = this.minTemperature.unit) == null) ? "" : unit;
    }

    public String getSunrise() {
        return this.sunrise;
    }

    public String getSunset() {
        return this.sunset;
    }

    public float getWindSpeed() {
        return this.windSpeed;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setConditionIcon(String conditionIcon) {
        this.conditionIcon = conditionIcon;
    }

    /**
     * Creates the calendar only when none exists, so a Calendar previously returned by getDate
     * changes along with it.
     */
    public void setDate(long timeInMillis) {
        if (this.date == null) {
            this.date = new GregorianCalendar();
        }
        this.date.setTimeInMillis(timeInMillis);
    }

    public void setFeelsLike(float feelsLike) {
        this.feelsLike = feelsLike;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setMaxTemperature(float maxTemperature) {
        this.maxTemp = maxTemperature;
    }

    /**
     * Replaces the whole holder, which drops any unit the previous holder had.
     */
    public void setMinTemperature(float minTemp) {
        this.minTemperature = new TemperatureLow();
        this.minTemperature.value = minTemp;
    }

    public void setSunrise(String sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(String sunset) {
        this.sunset = sunset;
    }

    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The calendar goes in as a Serializable. Every later field must be read back in this same
        // order by the parcel constructor.
        dest.writeSerializable(this.date);
        dest.writeParcelable(this.minTemperature, flags);
        dest.writeFloat(this.maxTemp);
        dest.writeString(this.condition);
        dest.writeString(this.conditionIcon);
        dest.writeString(this.sunrise);
        dest.writeString(this.sunset);
        dest.writeFloat(this.feelsLike);
        dest.writeFloat(this.windSpeed);
        dest.writeFloat(this.humidity);
    }

    /**
     * Mirrors writeToParcel field for field. Reordering either side would shift the float and
     * string reads.
     */
    public WeatherForecast(Parcel in) {
        this.date = (GregorianCalendar) in.readSerializable();
        this.minTemperature = (TemperatureLow) in.readParcelable(TemperatureLow.class.getClassLoader());
        this.maxTemp = in.readFloat();
        this.condition = in.readString();
        this.conditionIcon = in.readString();
        this.sunrise = in.readString();
        this.sunset = in.readString();
        this.feelsLike = in.readFloat();
        this.windSpeed = in.readFloat();
        this.humidity = in.readFloat();
    }
}
