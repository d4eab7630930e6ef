/*
 * Collects the current weather and up to three forecast days for display, and carries them between
 * Android components as a Parcelable. It is filled either from a WeatherData through
 * setCurrentWeatherData or from a WeatherWidgetResponse through setData. Each path first
 * classifies the present moment as Morning, Noon, Afternoon or Night from sunrise and sunset in
 * the site's time zone. The unit getters return stored units only while WeatherRepository reports
 * the widget as enabled, and otherwise derive units from systemUnit. The parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.evnelio.common.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnelio.common.models.response.WeatherForecastResponse;
import com.evnelio.common.models.response.WeatherSingleForecastResponse;
import com.evnelio.common.models.response.WeatherWidgetResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.dashboard.charts3.TranslationManager;

import app.site.SolarFieldCache;
import app.site.WeatherRepository;

public class CurrentWeatherData implements Parcelable {
    /**
     * Null until an initTimeMode or setTimeMode call sets it. writeToParcel calls name() on it, so
     * it must be set before the object is parceled.
     */
    private PowerFlowData.TimeMode timeMode;

    /**
     * Numeric readings start as NaN, so a value that was never supplied can be told apart from a
     * real zero. Text fields start empty.
     */
    private float currentTemperature = Float.NaN;
    private String currentTemperatureUnit = "";
    private String currentCondition = "";
    private String currentConditionIcon = "";
    private String sunrise = "";
    private String sunset = "";
    private float feelsLike = Float.NaN;
    private String feelsLikeUnit = "";
    private float windSpeed = Float.NaN;
    private String windSpeedUnit = "";
    private float humidity = Float.NaN;
    private String humidityUnit = "";
    private List<ForecastWeatherData> forecastWeatherData;
    /**
     * Set only by setData. A value of "imperial", in any case, switches the derived units to F and
     * miles per hour.
     */
    private String systemUnit;

    public CurrentWeatherData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The time mode comes back
     * through valueOf on the name that writeToParcel stored.
     */
    protected CurrentWeatherData(Parcel in) {
        timeMode = PowerFlowData.TimeMode.valueOf(in.readString());
        currentTemperature = in.readFloat();
        currentTemperatureUnit = in.readString();
        currentCondition = in.readString();
        currentConditionIcon = in.readString();
        sunrise = in.readString();
        sunset = in.readString();
        feelsLike = in.readFloat();
        feelsLikeUnit = in.readString();
        windSpeed = in.readFloat();
        windSpeedUnit = in.readString();
        humidity = in.readFloat();
        humidityUnit = in.readString();
        forecastWeatherData = in.createTypedArrayList(ForecastWeatherData.CREATOR);
        systemUnit = in.readString();
    }

    /**
     * Lowercases the text and tests the keyword groups in a fixed order, and the first match wins.
     * "Partly Cloudy" gives Partly before the cloudy test is reached. "Rain and Snow Mix" gives
     * FrozenMix before Showers is tried. "Light Snow Showers" gives Showers, because that test
     * runs before Snow. Null text, or text that matches no group, gives "".
     */
    public static String getWeatherConditionIconFromWeatherDescription(String s) {
        if (s == null)
            return "";
        s = s.toLowerCase();
        if (isPartly(s))
            return "Partly";
        else if (isFair(s))
            return "Fair";
        else if (isFrozenMix(s))
            return "FrozenMix";
        else if (isFoggy(s))
            return "Fog";
        else if (isShowers(s))
            return "Showers";
        else if (isWindy(s))
            return "Windy";
        else if (isSnow(s))
            return "Snow";
        else if (isSunny(s))
            return "Sunny";
        else if (isCloudy(s))
            return "Cloudy";
        else if (isDust(s))
            return "Dust";
        return "";
    }

    private static boolean isCloudy(String s) {
        return (s.contains("cloudy") ||
                s.contains("clearing") ||
                s.contains("cloud"));
    }

    private static boolean isDust(String s) {
        return s.contains("dust");
    }

    private static boolean isFair(String s) {
        return (s.contains("fair") ||
                s.contains("humid"));
    }

    private static boolean isFoggy(String s) {
        return (s.contains("fog") ||
                s.contains("hazy") ||
                s.contains("haze") ||
                s.contains("smoke"));
    }

    private static boolean isFrozenMix(String s) {
        return (s.contains("mix") || s.contains("ice crystals"));
    }

    /**
     * Tested first, so phrases that mix sun and cloud are not taken by the plain sun or cloud
     * groups that follow.
     */
    private static boolean isPartly(String s) {
        return (s.contains("partly cloudy") ||
                s.contains("mostly cloudy") ||
                s.contains("mostly clear") ||
                s.contains("partly sunny") ||
                s.contains("mostly sunny") ||
                s.contains("more sun") ||
                s.contains("more clouds"));
    }

    private static boolean isShowers(String s) {
        return (s.contains("rain") ||
                s.contains("storm") ||
                s.contains("sleet") ||
                s.contains("shower") ||
                s.contains("drizzle") ||
                s.contains("thunder"));
    }

    private static boolean isSnow(String s) {
        return (s.contains("snow") ||
                s.contains("flurr"));
    }

    /**
     * Plain temperature words such as "hot" or "cold" also count as Sunny here.
     */
    private static boolean isSunny(String s) {
        return (s.contains("clear") ||
                s.contains("sunny") ||
                s.contains("hot") ||
                s.contains("cold"));
    }

    private static boolean isWindy(String s) {
        return (s.contains("windy"));
    }

    /**
     * Expects sunrise and sunset as "H:mm" strings; a value without a colon or a non-numeric part
     * throws. It sets today's hour and minute in the site time zone and splits daylight at 20% and
     * 80%. Example: sunrise 06:00 and sunset 18:00 give 12 h of daylight and cut points at 08:24
     * and 15:36. That makes Morning from 05:30 to 08:24, Noon until 15:36, Afternoon until 18:30,
     * and Night outside that range.
     */
    private void initTimeMode(WeatherWidgetResponse sweatherWidgetResponse) {
        if (sweatherWidgetResponse.getSunTime() != null) {
            String[] sunriseParts = sweatherWidgetResponse.getSunTime().getSunriseHour().split(":");
            String[] sunsetParts = sweatherWidgetResponse.getSunTime().getSunsetHour().split(":");
            Integer sunriseHour = Integer.parseInt(sunriseParts[0]);
            Integer sunriseMinute = Integer.parseInt(sunriseParts[1]);
            Integer sunsetHour = Integer.parseInt(sunsetParts[0]);
            Integer sunsetMinute = Integer.parseInt(sunsetParts[1]);

            // GMT is used when the cached solar field, its location or its time zone is missing.
            // Java's TimeZone also falls back to GMT for an ID it does not recognise.
            String timezone = "GMT";
            if (SolarFieldCache.getInstance().getSolarField() != null && SolarFieldCache.getInstance().getSolarField().getLocation() != null && SolarFieldCache.getInstance().getSolarField().getLocation().getTimeZone() != null)
                timezone = SolarFieldCache.getInstance().getSolarField().getLocation().getTimeZone();
            Calendar sunrise = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            sunrise.set(Calendar.HOUR_OF_DAY, sunriseHour);
            sunrise.set(Calendar.MINUTE, sunriseMinute);
            Calendar sunset = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            sunset.set(Calendar.HOUR_OF_DAY, sunsetHour);
            sunset.set(Calendar.MINUTE, sunsetMinute);
            long duration = sunset.getTimeInMillis() - sunrise.getTimeInMillis();
            // sunrise, 20% of daylight, 80% of daylight, sunset
            long[] dayRange = {sunrise.getTimeInMillis(),
                    (long) ((double) sunrise.getTimeInMillis() + 0.2d * ((double) duration)),
                    (long) ((double) sunrise.getTimeInMillis() + 0.8d * ((double) duration)),
                    sunset.getTimeInMillis()};
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            // 1800000 ms is 30 minutes, so the day window opens half an hour before sunrise and
            // closes half an hour after sunset.
            if (now.getTimeInMillis() >= (dayRange[0] - 1800000) && now.getTimeInMillis() < dayRange[3] + 1800000) {
                if (now.getTimeInMillis() >= (dayRange[0] - 1800000) && now.getTimeInMillis() < dayRange[1]) {
                    setTimeMode(PowerFlowData.TimeMode.Morning);
                } else if (now.getTimeInMillis() >= dayRange[1] && now.getTimeInMillis() < dayRange[2]) {
                    setTimeMode(PowerFlowData.TimeMode.Noon);
                } else if (now.getTimeInMillis() >= dayRange[2] && now.getTimeInMillis() < dayRange[3] + 1800000) {
                    setTimeMode(PowerFlowData.TimeMode.Afternoon);
                } else {
                    setTimeMode(PowerFlowData.TimeMode.Noon);
                }
            } else {
                setTimeMode(PowerFlowData.TimeMode.Night);
            }
        } else {
            // Without sun times there is nothing to split, so the mode is set to Noon.
            setTimeMode(PowerFlowData.TimeMode.Noon);
        }

    }

    /**
     * Same day split as the widget overload, but it reads the sunrise and sunset strings from
     * WeatherData and needs both to be non-null. Any change to the split must be made in both
     * methods.
     */
    private void initTimeMode(WeatherData weatherData) {
        if (weatherData.getSunrise() != null && weatherData.getSunset() != null) {
            String[] sunriseParts = weatherData.getSunrise().split(":");
            String[] sunsetParts = weatherData.getSunset().split(":");
            Integer sunriseHour = Integer.parseInt(sunriseParts[0]);
            Integer sunriseMinute = Integer.parseInt(sunriseParts[1]);
            Integer sunsetHour = Integer.parseInt(sunsetParts[0]);
            Integer sunsetMinute = Integer.parseInt(sunsetParts[1]);

            String timezone = "GMT";
            if (SolarFieldCache.getInstance().getSolarField() != null && SolarFieldCache.getInstance().getSolarField().getLocation() != null && SolarFieldCache.getInstance().getSolarField().getLocation().getTimeZone() != null)
                timezone = SolarFieldCache.getInstance().getSolarField().getLocation().getTimeZone();
            Calendar sunrise = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            sunrise.set(Calendar.HOUR_OF_DAY, sunriseHour);
            sunrise.set(Calendar.MINUTE, sunriseMinute);
            Calendar sunset = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            sunset.set(Calendar.HOUR_OF_DAY, sunsetHour);
            sunset.set(Calendar.MINUTE, sunsetMinute);
            long duration = sunset.getTimeInMillis() - sunrise.getTimeInMillis();
            // sunrise, 20% of daylight, 80% of daylight, sunset
            long[] dayRange = {sunrise.getTimeInMillis(),
                    (long) ((double) sunrise.getTimeInMillis() + 0.2d * ((double) duration)),
                    (long) ((double) sunrise.getTimeInMillis() + 0.8d * ((double) duration)),
                    sunset.getTimeInMillis()};
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            if (now.getTimeInMillis() >= (dayRange[0] - 1800000) && now.getTimeInMillis() < dayRange[3] + 1800000) {
                if (now.getTimeInMillis() >= (dayRange[0] - 1800000) && now.getTimeInMillis() < dayRange[1]) {
                    setTimeMode(PowerFlowData.TimeMode.Morning);
                } else if (now.getTimeInMillis() >= dayRange[1] && now.getTimeInMillis() < dayRange[2]) {
                    setTimeMode(PowerFlowData.TimeMode.Noon);
                } else if (now.getTimeInMillis() >= dayRange[2] && now.getTimeInMillis() < dayRange[3] + 1800000) {
                    setTimeMode(PowerFlowData.TimeMode.Afternoon);
                } else {
                    setTimeMode(PowerFlowData.TimeMode.Noon);
                }
            } else {
                setTimeMode(PowerFlowData.TimeMode.Night);
            }
        } else {
            setTimeMode(PowerFlowData.TimeMode.Noon);
        }

    }

    /**
     * A null response or forecast list leaves the previous forecasts untouched. Otherwise the list
     * is rebuilt from indexes 0 to 2, skipping null entries, so a null at index 0 leaves only the
     * later days in the list. Each entry is built with the response's systemUnit.
     */
    private void loadForecastList(WeatherWidgetResponse response) {
        if (response == null || response.getWeatherForecasts() == null)
            return;
        forecastWeatherData = new ArrayList<>();
        List<WeatherSingleForecastResponse> weatherForecastList = response.getWeatherForecasts();
        if (weatherForecastList.size() > 0 && weatherForecastList.get(0) != null)
            forecastWeatherData.add(new ForecastWeatherData(weatherForecastList.get(0), response.getSystemUnit()));
        if (weatherForecastList.size() > 1 && weatherForecastList.get(1) != null)
            forecastWeatherData.add(new ForecastWeatherData(weatherForecastList.get(1), response.getSystemUnit()));
        if (weatherForecastList.size() > 2 && weatherForecastList.get(2) != null)
            forecastWeatherData.add(new ForecastWeatherData(weatherForecastList.get(2), response.getSystemUnit()));
    }

    /**
     * The icon name comes from keyword matching on the condition text, not from an icon URL.
     */
    private void setIconByCondition(String currentCondition) {
        currentConditionIcon = getWeatherConditionIconFromWeatherDescription(currentCondition);
    }

    public String getCurrentCondition() {
        return currentCondition;
    }

    public String getCurrentConditionIcon() {
        return currentConditionIcon;
    }

    public float getCurrentTemperature() {
        return currentTemperature;
    }

    /**
     * Only setCurrentWeatherData stores a temperature unit. When the widget is disabled,
     * "imperial" gives "F" and anything else, including a null systemUnit, gives "C".
     */
    public String getCurrentTemperatureUnit() {
        if (WeatherRepository.getInstance().isWidgetEnabled())
            return currentTemperatureUnit;
        else
        if (systemUnit != null && systemUnit.toLowerCase().equals("imperial"))
            return "F";
        else
            return "C";
    }

    public float getFeelsLike() {
        return feelsLike;
    }

    public String getFeelsLikeUnit() {
        if (WeatherRepository.getInstance().isWidgetEnabled())
            return feelsLikeUnit;
        else
        if (systemUnit != null && systemUnit.toLowerCase().equals("imperial"))
            return "F";
        else
            return "C";
    }

    public List<ForecastWeatherData> getForecastWeatherData() {
        return forecastWeatherData;
    }

    public float getHumidity() {
        return humidity;
    }

    /**
     * With the widget disabled, humidity is always reported in percent.
     */
    public String getHumidityUnit() {
        if (WeatherRepository.getInstance().isWidgetEnabled())
            return humidityUnit;
        else
            return "%";
    }

    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    public PowerFlowData.TimeMode getTimeMode() {
        return timeMode;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    /**
     * With the widget disabled, the unit is a translated string looked up by the API_MPH or
     * API_KPH key, chosen by systemUnit.
     */
    public String getWindSpeedUnit() {
        if (WeatherRepository.getInstance().isWidgetEnabled())
            return windSpeedUnit;
        else
        if (systemUnit != null && systemUnit.toLowerCase().equals("imperial"))
            return TranslationManager.getInstance().translate("API_MPH");
        else
            return TranslationManager.getInstance().translate("API_KPH");
    }

    /**
     * A null argument is ignored and keeps all previous values. The time mode is worked out first
     * from the sunrise and sunset strings. systemUnit is not touched here.
     */
    public void setCurrentWeatherData(WeatherData weatherData) {
        if (weatherData == null)
            return;

        initTimeMode(weatherData);
        currentTemperature = weatherData.getCurrentTemperature();
        currentTemperatureUnit = weatherData.getCurrentTemperatureUnit();
        currentCondition = weatherData.getCurrentCondition();
        // The icon is the last path segment of the icon URI, so ".../icons/rain.png" becomes
        // "rain.png". A null or empty icon keeps the previous icon.
        Uri uri = Uri.parse((weatherData.getCurrentConditionIcon() != null ? weatherData.getCurrentConditionIcon() : ""));
        if (!uri.toString().isEmpty())
            currentConditionIcon = uri.getLastPathSegment();
        sunrise = weatherData.getSunrise();
        sunset = weatherData.getSunset();
        feelsLike = weatherData.getFeelsLike();
        feelsLikeUnit = weatherData.getFeelsLikeUnit();
        windSpeed = weatherData.getWindSpeed();
        windSpeedUnit = weatherData.getWindSpeedUnit();
        humidity = weatherData.getHumidity();
        humidityUnit = weatherData.getHumidityUnit();

    }

    /**
     * The response must be non-null, because initTimeMode reads it first. Live readings,
     * systemUnit and the derived icon change only when liveWeather is present, and sunrise and
     * sunset change only when sunTime is present. The stored unit fields are never set on this
     * path. Forecasts are loaded in every case.
     */
    public void setData(WeatherWidgetResponse weatherWidgetReponse) {
        initTimeMode(weatherWidgetReponse);
        if (weatherWidgetReponse.getLiveWeather() != null) {
            currentTemperature = weatherWidgetReponse.getLiveWeather().getCurrentTemp();
            systemUnit = weatherWidgetReponse.getSystemUnit();
            currentCondition = weatherWidgetReponse.getLiveWeather().getCurrentCondition();
            setIconByCondition(weatherWidgetReponse.getLiveWeather().getCurrentCondition());
            if (weatherWidgetReponse.getSunTime() != null) {
                sunrise = weatherWidgetReponse.getSunTime().getSunriseHour();
                sunset = weatherWidgetReponse.getSunTime().getSunsetHour();
            }
            feelsLike = weatherWidgetReponse.getLiveWeather().getFeelsLike();
            windSpeed = weatherWidgetReponse.getLiveWeather().getWindSpeed();
            humidity = weatherWidgetReponse.getLiveWeather().getHumidity();
        }
        loadForecastList(weatherWidgetReponse);
    }

    /**
     * Always replaces the list, so a missing or empty forecast list leaves an empty list. Up to
     * the first three entries are kept without a null check, and no systemUnit is passed to them,
     * unlike loadForecastList.
     */
    public void setForecastWeatherData(WeatherForecastResponse weatherForecastResponse) {
        forecastWeatherData = new ArrayList<>();
        if (weatherForecastResponse.getForecastList() != null && weatherForecastResponse.getForecastList().size() > 0)
            forecastWeatherData.add(new ForecastWeatherData(weatherForecastResponse.getForecastList().get(0)));
        if (weatherForecastResponse.getForecastList() != null && weatherForecastResponse.getForecastList().size() > 1)
            forecastWeatherData.add(new ForecastWeatherData(weatherForecastResponse.getForecastList().get(1)));
        if (weatherForecastResponse.getForecastList() != null && weatherForecastResponse.getForecastList().size() > 2)
            forecastWeatherData.add(new ForecastWeatherData(weatherForecastResponse.getForecastList().get(2)));

    }

    public void setTimeMode(PowerFlowData.TimeMode timeMode) {
        this.timeMode = timeMode;
    }

    /**
     * Write order must match the parcel constructor. timeMode must not be null at this point.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timeMode.name());
        dest.writeFloat(currentTemperature);
        dest.writeString(currentTemperatureUnit);
        dest.writeString(currentCondition);
        dest.writeString(currentConditionIcon);
        dest.writeString(sunrise);
        dest.writeString(sunset);
        dest.writeFloat(feelsLike);
        dest.writeString(feelsLikeUnit);
        dest.writeFloat(windSpeed);
        dest.writeString(windSpeedUnit);
        dest.writeFloat(humidity);
        dest.writeString(humidityUnit);
        // A null list is written as a marker, and createTypedArrayList reads that marker back as
        // null.
        dest.writeTypedList(forecastWeatherData);
        dest.writeString(systemUnit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CurrentWeatherData> CREATOR = new Creator<CurrentWeatherData>() {
        @Override
        public CurrentWeatherData createFromParcel(Parcel in) {
            return new CurrentWeatherData(in);
        }

        @Override
        public CurrentWeatherData[] newArray(int size) {
            return new CurrentWeatherData[size];
        }
    };
}
