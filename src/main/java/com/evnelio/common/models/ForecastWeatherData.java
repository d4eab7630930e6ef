/*
 * Holds one day of forecast weather and can be passed in a Parcel. It is built either from a
 * server forecast response plus a unit system or from a WeatherForecast object. The two sources
 * fill different fields: the first sets systemUnit and derives the icon from the description, and
 * the second sets tempUnit and takes the icon from a URI. getTempUnit picks between those fields
 * based on the WeatherRepository widget flag. writeToParcel and the Parcel constructor must handle
 * the seven fields in the same order.
 */
package com.evnelio.common.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnelio.common.models.response.WeatherSingleForecastResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.site.WeatherRepository;

public class ForecastWeatherData implements Parcelable {

    private Date forecastDate;
    private float tempHigh;
    private float tempLow;
    private String tempUnit;
    private String currentCondition;
    private String currentConditionIcon;
    /**
     * Unit system name passed to the response constructor; only the text "imperial", in any case,
     * changes the result of getTempUnit.
     */
    private String systemUnit;

    private void setIconByCondition(String weatherDescription) {
        currentConditionIcon = CurrentWeatherData.getWeatherConditionIconFromWeatherDescription(weatherDescription);
    }

    public String getCurrentCondition() {
        return currentCondition;
    }

    public String getCurrentConditionIcon() {
        return currentConditionIcon;
    }

    /**
     * Builds a translation key by prefixing the condition, so "Rain" gives "API_Rain". A null
     * condition gives an empty string.
     */
    public String getCurrentConditionKeyString() {
        return currentCondition != null ? "API_" + currentCondition : "";
    }

    /**
     * @return the date
     */
    public Date getForecastDate() {
        return forecastDate;
    }

    /**
     * @return the tempHigh
     */
    public float getTempHigh() {
        return tempHigh;
    }

    /**
     * @return the tempLow
     */
    public float getTempLow() {
        return tempLow;
    }

    /**
     * When the widget is enabled, returns tempUnit, which only the WeatherForecast constructor
     * sets. Otherwise "imperial" maps to "F", and anything else, including a null systemUnit, maps
     * to "C".
     */
    public String getTempUnit() {
        if(WeatherRepository.getInstance().isWidgetEnabled() == true){
            return tempUnit;
        }
        if(systemUnit != null && systemUnit.toLowerCase().equals("imperial")){
            return "F";
        }else{
            return "C";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The date is stored as epoch milliseconds and needs forecastDate to be non-null. If the
        // response constructor failed to parse the date, forecastDate is still null here.
        parcel.writeLong(forecastDate.getTime());
        parcel.writeFloat(tempHigh);
        parcel.writeFloat(tempLow);
        parcel.writeString(tempUnit);
        parcel.writeString(currentCondition);
        parcel.writeString(currentConditionIcon);
        parcel.writeString(systemUnit);
    }

    public static final Parcelable.Creator<ForecastWeatherData> CREATOR = new Parcelable.Creator<ForecastWeatherData>() {
        @Override
        public ForecastWeatherData createFromParcel(Parcel parcel) {
            return new ForecastWeatherData(parcel);
        }

        @Override
        public ForecastWeatherData[] newArray(int i) {
            return new ForecastWeatherData[i];
        }
    };

    /**
     * Reads the fields back in the exact order writeToParcel wrote them: the long date, two
     * floats, then four strings. Changing the order on one side only would shift every later
     * field.
     */
    protected ForecastWeatherData(Parcel parcel) {
        forecastDate = new Date(parcel.readLong());
        tempHigh = parcel.readFloat();
        tempLow = parcel.readFloat();
        tempUnit = parcel.readString();
        currentCondition = parcel.readString();
        currentConditionIcon = parcel.readString();
        systemUnit = parcel.readString();
    }

    public ForecastWeatherData(WeatherSingleForecastResponse weatherSingleForecastResponse, String systemUnit) {
        this.systemUnit = systemUnit;
        // Expects only year, month and day separated by hyphens. The time of day becomes midnight
        // in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            forecastDate = dateFormat.parse(weatherSingleForecastResponse.getWeatherDate());
        } catch (ParseException e) {
            // A date that fails to parse is only printed, so the object is still built with a null
            // forecastDate.
            e.printStackTrace();
        }
        tempHigh = weatherSingleForecastResponse.getTempHigh();
        tempLow = weatherSingleForecastResponse.getTempLow();
        currentCondition = weatherSingleForecastResponse.getDescription();
        // The icon comes from the same description that is stored as the condition, so both stay
        // consistent. tempUnit is left null by this constructor.
        setIconByCondition(weatherSingleForecastResponse.getDescription());
    }

    /**
     * Leaves systemUnit null, so when the widget is disabled, getTempUnit returns "C" for objects
     * built here.
     */
    public ForecastWeatherData(WeatherForecast weatherForecast) {
        forecastDate = weatherForecast.getDate().getTime();
        tempHigh = weatherForecast.getMaxTemperature();
        tempLow = weatherForecast.getMinTemperature();
        tempUnit = weatherForecast.getMinTemperatureUnit();
        currentCondition = weatherForecast.getCondition();
        // Keeps only the file name of the icon URI, so a path ending in "/icons/sun.png" gives
        // "sun.png".
        currentConditionIcon = Uri.parse(weatherForecast.getConditionIcon()).getLastPathSegment();
    }
}
