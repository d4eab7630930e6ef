/*
 * Sets up Retrofit for the home automation service and creates three small APIs for notification
 * tokens, notification settings and weather guard alerts. initBaseUrl runs the parent's version
 * first, then reads the base URL from the login screen's preferences. It then replaces
 * jsonRetrofit with one that reuses the parent's httpClient and a Gson limited to fields marked
 * with Expose. Each getter calls initBaseUrl when its API is still missing, and that call
 * recreates all three APIs together. HomeAutomationApiClient builds its endpoint interface on this
 * same jsonRetrofit.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.common.api.GregorianCalendarAdapter;

import core.AppContextHolder;

import java.util.GregorianCalendar;

import app.login.LoginScreenActivity;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HomeAutomationClient extends MainApiClient {

    /**
     * Separate from the subclass's singleton, so getInstance2 and getInstance3 return two distinct
     * clients, each with its own Retrofit.
     */
    private static HomeAutomationClient instance2;

    private NotificationTokenApi tokenApi;
    private NotificationSettingsApi notificationSettingsApi;
    private WeatherGuardApi weatherGuardApi;

    /**
     * Created on first call, without locking.
     */
    public static HomeAutomationClient getInstance2() {
        if (instance2 == null)
            instance2 = new HomeAutomationClient();
        return instance2;
    }

    @Override
    public void initBaseUrl() {
        super.initBaseUrl();
        // The preferences file is named after a login activity class: LoginScreenActivity when the
        // app name equals myEvneLioApplication ignoring case, LoginActivity otherwise, so the URL
        // must be saved under that same class name.
        String loginClass = AppContextHolder.getInstance().getAppName().equalsIgnoreCase("myEvneLioApplication") ? LoginScreenActivity.class.getName() : LoginActivity.class.getName();
        SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences(loginClass, Context.MODE_PRIVATE);
        // When nothing is saved under haUrlKey, the fixed default URL is used.
        baseUrl = prefs.getString(LoginActivity.haUrlKey, "https://ha.monitoring.example/api/homeautomation/");

        // java.util.Date values use the given pattern, and excludeFieldsWithoutExposeAnnotation
        // makes Gson skip every model field without Expose, both when writing and reading.
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(GregorianCalendar.class, new GregorianCalendarAdapter())
                .registerTypeAdapter(GregorianCalendar.class, new com.evnelio.common.api.GregorianCalendarDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // Replaces the jsonRetrofit left by the parent with one tied to this base URL and Gson.
        jsonRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Created after jsonRetrofit so they use the new base URL; each later initBaseUrl call
        // makes new instances.
        tokenApi = jsonRetrofit.create(NotificationTokenApi.class);
        notificationSettingsApi = jsonRetrofit.create(NotificationSettingsApi.class);
        weatherGuardApi = jsonRetrofit.create(WeatherGuardApi.class);

    }


    public NotificationTokenApi getTokenApi() {
        // A null API means initBaseUrl has not run yet; running it also fills the other two APIs.
        if (tokenApi == null)
            initBaseUrl();
        return tokenApi;
    }

    public NotificationSettingsApi getNotificationsService() {
        if (notificationSettingsApi == null)
            initBaseUrl();
        return notificationSettingsApi;
    }

    public WeatherGuardApi getWeatherGuardApi() {
        if (weatherGuardApi == null)
            initBaseUrl();
        return weatherGuardApi;
    }
}
