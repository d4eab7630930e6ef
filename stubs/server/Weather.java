/*
 * Stand-in for the vendor's servers, which can't be had: the weather answers (live weather and
 * forecast of the main API in XML, the weather widget of the services API in JSON), from the
 * site's weather in the seed, in the user's units (Metrics: C, km/h; Imperial: F, mph), with the
 * forecast dated from the site's today.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;

/** Weather payloads. */
final class Weather {

    private Weather() {
    }

    private static boolean imperial(State.User u) {
        return u != null && "Imperial".equalsIgnoreCase(u.systemUnits);
    }

    private static double temp(double celsius, boolean imperial) {
        return Payloads.round(imperial ? celsius * 9 / 5 + 32 : celsius, 1);
    }

    private static double wind(double kph, boolean imperial) {
        return Payloads.round(imperial ? kph / 1.609344 : kph, 1);
    }

    private static State.Weather weather(State.Site s) {
        if (s.weather == null) {
            throw new Http.Fail(404, "No weather for site " + s.id);
        }
        return s.weather;
    }

    /** field/{id}/liveWeather: the WeatherData model (root "LiveWeatherDto"). */
    static Xml liveXml(State state, State.Site s, State.User u) {
        State.Weather w = weather(s);
        boolean imp = imperial(u);
        String t = imp ? "F" : "C";
        return new Xml().open("LiveWeatherDto")
                .leaf("currentCondition", w.condition)
                .leaf("imageURL", "weather/" + w.condition)
                .leafWithAttrs("currentTemperature", temp(w.temperatureC, imp), "unit", t)
                .leafWithAttrs("feelsLike", temp(w.feelsLikeC, imp), "unit", t)
                .leafWithAttrs("humidity", w.humidity, "unit", "%")
                .leaf("sunrise", w.sunrise)
                .leaf("sunset", w.sunset)
                .leafWithAttrs("windSpeed", wind(w.windKph, imp), "unit", imp ? "mph" : "km/h")
                .close();
    }

    /** field/{id}/weatherForecast: the WeatherForecastResponse model, one entry per day from today. */
    static Xml forecastXml(State state, State.Site s, State.User u) {
        State.Weather w = weather(s);
        boolean imp = imperial(u);
        LocalDate today = state.now(s).toLocalDate();
        Xml x = new Xml().open("WeatherForecastDto");
        for (int i = 0; i < w.forecast.size(); i++) {
            State.Forecast f = w.forecast.get(i);
            x.open("DailyWeatherForecastDto")
                    .leaf("condition", f.condition)
                    .leaf("imageName", f.condition)
                    .leaf("date", Payloads.dateTime(today.plusDays(i).atStartOfDay()))
                    .leaf("temperatureHigh", temp(f.highC, imp))
                    .leafWithAttrs("temperatureLow", temp(f.lowC, imp), "unit", imp ? "F" : "C")
                    .close();
        }
        return x.close();
    }

    /** services weather/getWeatherWidget: the WeatherWidgetResponse model. */
    static JsonObject widget(State state, State.Site s, State.User u) {
        State.Weather w = weather(s);
        boolean imp = imperial(u);
        JsonObject live = new JsonObject();
        live.addProperty("currentTemp", temp(w.temperatureC, imp));
        live.addProperty("currentCondition", w.condition);
        live.addProperty("feelsLike", temp(w.feelsLikeC, imp));
        live.addProperty("windSpeed", wind(w.windKph, imp));
        live.addProperty("humidity", w.humidity);
        JsonObject sun = new JsonObject();
        sun.addProperty("sunriseHour", w.sunrise);
        sun.addProperty("sunsetHour", w.sunset);
        JsonArray forecasts = new JsonArray();
        LocalDate today = state.now(s).toLocalDate();
        for (int i = 0; i < w.forecast.size(); i++) {
            State.Forecast f = w.forecast.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("weatherDate", today.plusDays(i + 1).format(Payloads.DATE));
            o.addProperty("tempHigh", temp(f.highC, imp));
            o.addProperty("tempLow", temp(f.lowC, imp));
            o.addProperty("description", f.condition);
            forecasts.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("liveWeather", live);
        root.addProperty("systemUnit", imp ? "Imperial" : "Metrics");
        root.add("sunTime", sun);
        root.add("weatherForecasts", forecasts);
        return root;
    }
}
