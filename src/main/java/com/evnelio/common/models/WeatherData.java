/*
 * Holds the current weather, either parsed from a LiveWeatherDto XML element or copied from a
 * CurrentWeatherData, and passes it between components as a Parcelable. Temperature, feels-like,
 * humidity and wind speed each sit in a small nested holder that pairs a float read from the
 * element text with an optional unit attribute. The outer getters hide a missing holder by
 * returning NaN for the value and "" for the unit. Condition names also drive a lazily built
 * static map from condition to drawable resource id, which getWeatherResource and
 * getWeatherDrawable consult through the application context. writeToParcel and the parcel
 * constructor must keep the same field order.
 */
package com.evnelio.common.models;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import core.AppContextHolder;
import res.DrawableRes;

@Root(name = "LiveWeatherDto", strict = false)
public class WeatherData implements Parcelable {
    /**
     * Android rebuilds WeatherData through this field; createFromParcel delegates to the protected
     * parcel constructor.
     */
    public static final Parcelable.Creator<WeatherData> CREATOR = new Parcelable.Creator<WeatherData>() {
        @Override
        public WeatherData createFromParcel(Parcel source) {
            return new WeatherData(source);
        }

        @Override
        public WeatherData[] newArray(int size) {
            return new WeatherData[size];
        }
    };
    /**
     * Shared by all instances and null until the first getWeatherImageMap call creates and fills
     * it.
     */
    private static HashMap<String, Integer> mWeatherImageMap = null;
    /**
     * Condition name as sent by the server. It serves as the lookup key in the image map and, with
     * "API_" prepended, as a translation key.
     */
    @Element(name = "currentCondition", required = false)
    private String currentCondition;
    /**
     * Filled from the imageURL element despite the field's name.
     */
    @Element(name = "imageURL", required = false)
    private String currentConditionIcon;
    @Element(name = "currentTemperature", required = false)
    private CurrentTemperature currentTemperature;
    @Element(name = "feelsLike", required = false)
    private FeelsLike feelsLike;
    @Element(name = "humidity", required = false)
    private Humidity humidity;
    /**
     * Sunrise and sunset are kept as the raw strings from the XML; nothing here parses them.
     */
    @Element(name = "sunrise", required = false)
    private String sunrise;
    @Element(name = "sunset", required = false)
    private String sunset;
    @Element(name = "windSpeed", required = false)
    private WindSpeed windSpeed;

    /**
     * Holder for an XML element whose text is the number and whose unit attribute names its unit.
     * The parcel form writes the unit before the value.
     */
    public static class Humidity implements Parcelable {
        public static final Parcelable.Creator<Humidity> CREATOR = new Parcelable.Creator<Humidity>() {
            @Override
            public Humidity createFromParcel(Parcel source) {
                return new Humidity(source);
            }

            @Override
            public Humidity[] newArray(int size) {
                return new Humidity[size];
            }
        };
        /**
         * NaN, not 0, is the starting value, so an element without text reads as "no value".
         */
        @Text(required = false)
        public float value = Float.NaN;
        @Attribute(required = false)
        public String unit;

        public Humidity() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Unit first, then value; the parcel constructor reads in exactly this order.
            dest.writeString(this.unit);
            dest.writeFloat(this.value);
        }

        protected Humidity(Parcel in) {
            this.unit = in.readString();
            this.value = in.readFloat();
        }
    }

    /**
     * Same shape and parcel order as Humidity, for the currentTemperature element.
     */
    public static class CurrentTemperature implements Parcelable {
        public static final Parcelable.Creator<CurrentTemperature> CREATOR = new Parcelable.Creator<CurrentTemperature>() {
            @Override
            public CurrentTemperature createFromParcel(Parcel source) {
                return new CurrentTemperature(source);
            }

            @Override
            public CurrentTemperature[] newArray(int size) {
                return new CurrentTemperature[size];
            }
        };
        /**
         * NaN until the XML text or a copying constructor sets it.
         */
        @Text(required = false)
        public float value = Float.NaN;
        @Attribute(required = false)
        public String unit;

        public CurrentTemperature() {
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

        protected CurrentTemperature(Parcel in) {
            this.unit = in.readString();
            this.value = in.readFloat();
        }
    }

    /**
     * Same shape and parcel order as Humidity, for the feelsLike element.
     */
    public static class FeelsLike implements Parcelable {
        public static final Parcelable.Creator<FeelsLike> CREATOR = new Parcelable.Creator<FeelsLike>() {
            @Override
            public FeelsLike createFromParcel(Parcel source) {
                return new FeelsLike(source);
            }

            @Override
            public FeelsLike[] newArray(int size) {
                return new FeelsLike[size];
            }
        };
        @Text(required = false)
        public float value = Float.NaN;
        @Attribute(required = false)
        public String unit;

        public FeelsLike() {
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

        protected FeelsLike(Parcel in) {
            this.unit = in.readString();
            this.value = in.readFloat();
        }
    }

    /**
     * Same shape and parcel order as Humidity, for the windSpeed element.
     */
    public static class WindSpeed implements Parcelable {
        public static final Parcelable.Creator<WindSpeed> CREATOR = new Parcelable.Creator<WindSpeed>() {
            @Override
            public WindSpeed createFromParcel(Parcel source) {
                return new WindSpeed(source);
            }

            @Override
            public WindSpeed[] newArray(int size) {
                return new WindSpeed[size];
            }
        };
        @Text(required = false)
        public float value = Float.NaN;
        @Attribute(required = false)
        public String unit;

        public WindSpeed() {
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

        protected WindSpeed(Parcel in) {
            this.unit = in.readString();
            this.value = in.readFloat();
        }
    }

    /**
     * Used by the XML reader; absent elements keep their fallbacks.
     */
    public WeatherData() {
    }

    /**
     * Always creates all four holders, so afterwards the outer getters read the copied values
     * rather than falling back to NaN. Strings are taken over as returned by CurrentWeatherData.
     */
    public WeatherData(CurrentWeatherData currentWeatherData) {
        this.currentTemperature = new CurrentTemperature();
        this.currentTemperature.unit = currentWeatherData.getCurrentTemperatureUnit();
        this.currentTemperature.value = currentWeatherData.getCurrentTemperature();
        this.humidity = new Humidity();
        this.humidity.unit = currentWeatherData.getHumidityUnit();
        this.humidity.value = currentWeatherData.getHumidity();
        this.windSpeed = new WindSpeed();
        this.windSpeed.value = currentWeatherData.getWindSpeed();
        this.windSpeed.unit = currentWeatherData.getWindSpeedUnit();
        this.feelsLike = new FeelsLike();
        this.feelsLike.unit = currentWeatherData.getFeelsLikeUnit();
        this.feelsLike.value = currentWeatherData.getFeelsLike();
        this.currentCondition = currentWeatherData.getCurrentCondition();
        this.currentConditionIcon = currentWeatherData.getCurrentConditionIcon();
        this.sunrise = currentWeatherData.getSunrise();
        this.sunset = currentWeatherData.getSunset();
    }

    public String getCurrentCondition() {
        return this.currentCondition;
    }

    public String getCurrentConditionIcon() {
        return this.currentConditionIcon;
    }

    /**
     * Builds the translation key, e.g. "Cloudy" becomes "API_Cloudy". A null condition gives "",
     * not "API_null".
     */
    public String getCurrentConditionKeyString() {
        return this.currentCondition != null ? "API_" + this.currentCondition : "";
    }

    /**
     * NaN when the currentTemperature element was absent, because then no holder exists.
     */
    public float getCurrentTemperature() {
        CurrentTemperature temperature = this.currentTemperature;
        return temperature != null ? temperature.value : Float.NaN;
    }

    public String getCurrentTemperatureUnit() {
        String unit;
        // Assigns unit inside the condition. The result is "" when either the holder or its unit
        // attribute is missing.
        return (this.currentTemperature == null || (unit = this.currentTemperature.unit) == null) ? "" : unit;
    }

    public float getFeelsLike() {
        FeelsLike feelsLikeValue = this.feelsLike;
        return feelsLikeValue != null ? feelsLikeValue.value : Float.NaN;
    }

    public String getFeelsLikeUnit() {
        String unit;
        return (this.feelsLike == null || (unit = this.feelsLike.unit) == null) ? "" : unit;
    }

    public float getHumidity() {
        Humidity humidityValue = this.humidity;
        return humidityValue != null ? humidityValue.value : Float.NaN;
    }

    public String getHumidityUnit() {
        String unit;
        return (this.humidity == null || (unit = this.humidity.unit) == null) ? "" : unit;
    }

    /**
     * The first call allocates the map before filling it, because setWeatherImageMap writes
     * straight into the static field. Later calls return the same map.
     */
    public static HashMap<String, Integer> getWeatherImageMap() {
        if (mWeatherImageMap == null) {
            mWeatherImageMap = new HashMap<>();
            setWeatherImageMap();
        }
        return mWeatherImageMap;
    }

    public String getSunrise() {
        return this.sunrise;
    }

    public String getSunset() {
        return this.sunset;
    }

    public float getWindSpeed() {
        WindSpeed windSpeedValue = this.windSpeed;
        return windSpeedValue != null ? windSpeedValue.value : Float.NaN;
    }

    public String getWindSpeedUnit() {
        String unit;
        return (this.windSpeed == null || (unit = this.windSpeed.unit) == null) ? "" : unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null for a null, empty or unmapped condition. Otherwise the resource id is loaded as a
     * Drawable through the application context held by AppContextHolder.
     */
    public static Drawable getWeatherDrawable(String currentCondition) {
        Integer resId = getWeatherResource(currentCondition);
        if (resId == null) {
            return null;
        }
        return AppContextHolder.getInstance().getContext().getResources().getDrawable(resId.intValue());
    }

    /**
     * An empty or null condition returns null before the map is touched. The lookup is an exact,
     * case-sensitive match, so "Rain" and "LightRain" both find the rain drawable while "rain"
     * finds nothing.
     */
    public static Integer getWeatherResource(String currentCondition) {
        if (TextUtils.isEmpty(currentCondition)) {
            return null;
        }
        return getWeatherImageMap().get(currentCondition);
    }

    /**
     * Expects mWeatherImageMap to be allocated already; getWeatherImageMap is its only caller.
     */
    private static void setWeatherImageMap() {
        mWeatherImageMap.put("Cloudy", Integer.valueOf(DrawableRes.cloudy));
        mWeatherImageMap.put("Dust", Integer.valueOf(DrawableRes.dust));
        mWeatherImageMap.put("Fair", Integer.valueOf(DrawableRes.fair));
        mWeatherImageMap.put("Fog", Integer.valueOf(DrawableRes.fog));
        mWeatherImageMap.put("FrozenMix", Integer.valueOf(DrawableRes.frozenMix));
        mWeatherImageMap.put("Hurricane", Integer.valueOf(DrawableRes.hurricane));
        mWeatherImageMap.put("Partly", Integer.valueOf(DrawableRes.partly));
        mWeatherImageMap.put("Showers", Integer.valueOf(DrawableRes.showers));
        mWeatherImageMap.put("Sunny", Integer.valueOf(DrawableRes.sunny));
        mWeatherImageMap.put("Windy", Integer.valueOf(DrawableRes.windy));
        mWeatherImageMap.put("Rain", Integer.valueOf(DrawableRes.rain));
        mWeatherImageMap.put("LightRain", Integer.valueOf(DrawableRes.rain));
        mWeatherImageMap.put("Snow", Integer.valueOf(DrawableRes.snow));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores each holder's class name along with its contents, and also
        // handles a null holder. That is why the reader passes matching class loaders.
        dest.writeParcelable(this.currentTemperature, flags);
        dest.writeParcelable(this.humidity, flags);
        dest.writeParcelable(this.windSpeed, flags);
        dest.writeParcelable(this.feelsLike, flags);
        dest.writeString(this.currentCondition);
        dest.writeString(this.currentConditionIcon);
        dest.writeString(this.sunrise);
        dest.writeString(this.sunset);
    }

    /**
     * Reads in the exact order writeToParcel writes; a holder that was null comes back as null.
     */
    protected WeatherData(Parcel in) {
        this.currentTemperature = (CurrentTemperature) in.readParcelable(CurrentTemperature.class.getClassLoader());
        this.humidity = (Humidity) in.readParcelable(Humidity.class.getClassLoader());
        this.windSpeed = (WindSpeed) in.readParcelable(WindSpeed.class.getClassLoader());
        this.feelsLike = (FeelsLike) in.readParcelable(FeelsLike.class.getClassLoader());
        this.currentCondition = in.readString();
        this.currentConditionIcon = in.readString();
        this.sunrise = in.readString();
        this.sunset = in.readString();
    }
}
