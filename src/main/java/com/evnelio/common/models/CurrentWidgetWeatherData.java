/*
 * Holds the current temperature, condition text, condition icon key and unit system that a weather
 * widget shows, and passes them between Android components as a Parcelable. The two setData
 * overloads fill it from different sources. The response overload takes temperature and text from
 * the live weather and derives the icon key by matching keywords in the text. The WeatherData
 * overload keeps existing values when a source field is NaN or null, and takes the icon key from
 * the file name of an icon URL. The parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package com.evnelio.common.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnelio.common.models.response.WeatherWidgetResponse;

public class CurrentWidgetWeatherData implements Parcelable
{
	/**
	 * NaN marks that no temperature has been set; setData(WeatherData) leaves this default in
	 * place when the source temperature is also NaN.
	 */
	private float currentTemperature = Float.NaN;
	private String currentCondition = "";
	private String currentConditionIcon = "";
	/**
	 * Unit system name. A null value, or anything other than "imperial" in any case, makes
	 * getCurrentTemperatureUnit report Celsius.
	 */
	private String systemUnit;
	
	// Widget condition icons
	private static final String WEATHER_CONDITION_ICON_PARTLY = "Partly";
	private static final String WEATHER_CONDITION_ICON_FAIR = "Fair";
	private static final String WEATHER_CONDITION_ICON_FROZEN_MIX = "FrozenMix";
	private static final String WEATHER_CONDITION_ICON_FOG = "Fog";
	private static final String WEATHER_CONDITION_ICON_SHOWERS = "Showers";
	private static final String WEATHER_CONDITION_ICON_WINDY = "Windy";
	private static final String WEATHER_CONDITION_ICON_SNOW = "Snow";
	private static final String WEATHER_CONDITION_ICON_SUNNY = "Sunny";
	private static final String WEATHER_CONDITION_ICON_CLOUDY = "Cloudy";
	/**
	 * Returned when the description is null or matches no keyword group.
	 */
	private static final String WEATHER_CONDITION_ICON_NA = "";
	private static final String WEATHER_CONDITION_ICON_DUST = "Dust";
	
	public CurrentWidgetWeatherData()
	{
	}
	
	public float getCurrentTemperature()
	{
		return currentTemperature;
	}
	
	/**
	 * Lowercases before comparing, so "IMPERIAL" becomes "imperial" and gives "F"; "metric" or
	 * null gives "C".
	 */
	public String getCurrentTemperatureUnit()
	{
		if (systemUnit != null)
		{
			if (systemUnit.toLowerCase().equals("imperial"))
			{
				return "F";
			}
		}
		return "C";
	}
	
	public String getCurrentCondition()
	{
		return currentCondition;
	}
	
	public String getCurrentConditionIcon()
	{
		return currentConditionIcon;
	}
	
	/**
	 * Tests keyword groups in a fixed order and returns the first match, so the order settles
	 * overlaps. For example, "partly cloudy" hits Partly before Cloudy, "mostly clear" gives
	 * Partly rather than Sunny, "rain and snow mix" gives FrozenMix before Showers, and
	 * "snowstorm" gives Showers through "storm" before Snow is tried.
	 */
	public static String getWeatherConditionIconFromWeatherDescription(String weatherDescription)
	{
		if (weatherDescription!=null)
		{
			// Lowercasing once here lets every helper compare against lowercase keywords with
			// plain substring containment.
			String weatherDescriptionLower = weatherDescription.toLowerCase();
			if (isPartly(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_PARTLY;
			}
			else if (isFair(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_FAIR;
			}
			else if (isFrozenMix(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_FROZEN_MIX;
			}
			else if (isFoggy(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_FOG;
			}
			else if (isShowers(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_SHOWERS;
			}
			else if (isWindy(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_WINDY;
			}
			else if (isSnow(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_SNOW;
			}
			else if (isSunny(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_SUNNY;
			}
			else if (isCloudy(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_CLOUDY;
			}
			else if (isDust(weatherDescriptionLower))
			{
				return WEATHER_CONDITION_ICON_DUST;
			}
		}
		
		return WEATHER_CONDITION_ICON_NA;
	}

	/**
	 * Reached only after every earlier group, including Sunny, has failed to match.
	 */
	private static boolean isCloudy(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("cloudy") ||
				weatherDescriptionLower.contains("clearing") ||
				weatherDescriptionLower.contains("cloud");
	}

	private static boolean isDust(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("dust");

	}

	/**
	 * "humid" is also mapped to the Fair icon.
	 */
	private static boolean isFair(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("fair") || weatherDescriptionLower.contains("humid");
	}

	private static boolean isFoggy(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("fog")
				|| weatherDescriptionLower.contains("hazy")
				|| weatherDescriptionLower.contains("haze")
				|| weatherDescriptionLower.contains("smoke");
	}

	/**
	 * "mix" matches anywhere in the text, so "wintry mix" gives FrozenMix.
	 */
	private static boolean isFrozenMix(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("mix")
				|| weatherDescriptionLower.contains("ice crystals");
	}

	private static boolean isPartly(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("partly cloudy") ||
				weatherDescriptionLower.contains("mostly cloudy") ||
				weatherDescriptionLower.contains("mostly clear") ||
				weatherDescriptionLower.contains("partly sunny") ||
				weatherDescriptionLower.contains("mostly sunny") ||
				weatherDescriptionLower.contains("more sun") ||
				weatherDescriptionLower.contains("more clouds");
	}

	/**
	 * Tested before Snow, so any description containing "storm" or "rain" gives Showers even if it
	 * also mentions snow.
	 */
	private static boolean isShowers(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("rain")
				|| weatherDescriptionLower.contains("storm")
				|| weatherDescriptionLower.contains("sleet")
				|| weatherDescriptionLower.contains("shower")
				|| weatherDescriptionLower.contains("drizzle")
				|| weatherDescriptionLower.contains("thunder");
	}

	/**
	 * The stem "flurr" covers both "flurry" and "flurries".
	 */
	private static boolean isSnow(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("snow")
				|| weatherDescriptionLower.contains("flurr");
	}

	/**
	 * The temperature words "hot" and "cold" also give Sunny, but only when no earlier group (such
	 * as Snow) has matched.
	 */
	private static boolean isSunny(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("clear") ||
				weatherDescriptionLower.contains("sunny") ||
				weatherDescriptionLower.contains("hot") ||
				weatherDescriptionLower.contains("cold");
	}

	private static boolean isWindy(String weatherDescriptionLower)
	{
		return weatherDescriptionLower.contains("windy");
	}
	
	/**
	 * Changes nothing unless both the response and its live weather are non-null. The icon key is
	 * recomputed from the new condition, and a null condition yields the empty icon key.
	 */
	public void setData(WeatherWidgetResponse weatherWidgetResponse)
	{
		if (weatherWidgetResponse != null)
		{
			if (weatherWidgetResponse.getLiveWeather() != null)
			{
				currentTemperature = weatherWidgetResponse.getLiveWeather().getCurrentTemp();
				currentCondition = weatherWidgetResponse.getLiveWeather().getCurrentCondition();
				currentConditionIcon = getWeatherConditionIconFromWeatherDescription(currentCondition);
				systemUnit = weatherWidgetResponse.getSystemUnit();
			}
		}
	}
	
	@Override
    public int describeContents()
	{
        // No file descriptors are written, so the flags are 0.
        return 0;
    }
	
	@Override
    public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the read order in the parcel constructor.
		out.writeFloat(currentTemperature);
		out.writeString(currentCondition);
		out.writeString(currentConditionIcon);
		out.writeString(systemUnit);
    }
	
    /**
     * Android uses this to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<CurrentWidgetWeatherData> CREATOR = new Parcelable.Creator<CurrentWidgetWeatherData>()
    {
		public CurrentWidgetWeatherData createFromParcel(Parcel in)
        {
            return new CurrentWidgetWeatherData(in);
        }
		
		public CurrentWidgetWeatherData[] newArray(int size)
        {
            return new CurrentWidgetWeatherData[size];
        }
    };
    
    /**
     * Reads the four fields in exactly the order writeToParcel wrote them; reordering either side
     * would shift every later value.
     */
    protected CurrentWidgetWeatherData(Parcel in)
    {
    	currentTemperature = in.readFloat();
    	currentCondition = in.readString();
    	currentConditionIcon = in.readString();
    	systemUnit = in.readString();
    }

	/**
	 * Merges rather than replaces: each field is overwritten only when the source supplies it. The
	 * icon is updated only inside the non-null condition branch.
	 */
	public void setData(WeatherData weatherData)
	{
		if(weatherData != null){
			if(!Float.isNaN(weatherData.getCurrentTemperature())) {
				currentTemperature = weatherData.getCurrentTemperature();
			}
			if (weatherData.getCurrentCondition() != null) {
				currentCondition = weatherData.getCurrentCondition();
				// A null icon URL becomes an empty string, so the parse below always gets input.
				final String currentConditionIconUrl = weatherData.getCurrentConditionIcon() != null ? weatherData.getCurrentConditionIcon() : "";
				final Uri currentConditionIconUri = Uri.parse(currentConditionIconUrl);
				// When the URL is non-empty, its last path segment with ".png" removed becomes the
				// key; for example, "a/b/Sunny.png" gives "Sunny".
				if (!currentConditionIconUri.toString().isEmpty())
					currentConditionIcon = currentConditionIconUri.getLastPathSegment().replace(".png", "");
			}
			// The temperature unit is stored as the unit system, which getCurrentTemperatureUnit
			// then compares with "imperial".
			if(weatherData.getCurrentTemperatureUnit() != null){
				systemUnit = weatherData.getCurrentTemperatureUnit();
			}


		}
	}
}
