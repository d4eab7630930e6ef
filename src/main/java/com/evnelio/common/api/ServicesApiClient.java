/*
 * Client for the separate services server: it reuses BaseApiClient's HttpClient and interceptors
 * but points its own JSON Retrofit at a URL stored under services_server_url. initBaseUrl first
 * lets the base class build the shared stack, then overwrites baseUrl and jsonRetrofit and creates
 * the JSON services from it. setBaseUrl persists a new URL for the next initBaseUrl.
 */
package com.evnelio.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnelio.common.ui.activities.LoginActivity;

import app.login.LoginScreenActivity;

import java.util.GregorianCalendar;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import core.AppContextHolder;

public class ServicesApiClient extends BaseApiClient
{
    private ServicesAPI.PowerFlowService powerFlowService;
    private ServicesAPI.WeatherService weatherService;
    private ServicesAPI.ReferralService referralService;
    private static ServicesApiClient instance;
    public static ServicesApiClient getInstance()
    {
        if(instance == null)
        {
            instance = new ServicesApiClient();
            // This default is replaced once initBaseUrl runs, first by the base class's main API
            // URL and then by the stored services URL.
            instance.baseUrl = "https://monitoring.vendor.example/services/";
        }
        return instance;
    }

    @Override
    public void initBaseUrl() {
        // Builds the HttpClient only if no Retrofit exists yet. A later call reuses the existing
        // HttpClient but still rebuilds the JSON Retrofit below.
        super.initBaseUrl();

        String prefName = LoginActivity.class.getName();

        // Here the preferences file depends on the app name, rather than on the package name that
        // the base class checks.
        if( AppContextHolder.getInstance().getAppName().equalsIgnoreCase( "myEvneLioApplication" ) ) {
            prefName = LoginScreenActivity.class.getName();
        }

        SharedPreferences preferences = AppContextHolder.getInstance().getContext().getSharedPreferences( prefName, Context.MODE_PRIVATE);

        String url = preferences.getString("services_server_url","https://monitoring.vendor.example/services/");
        Log.d("devtagdevtagdevtag", url);

        baseUrl = url;

        Gson mapper = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(GregorianCalendar.class, new com.evnelio.common.utils.GregorianCalendarDeserializer())
                .registerTypeAdapter(GregorianCalendar.class, new GregorianCalendarDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        jsonRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory( GsonConverterFactory.create( mapper ) )
                .build();

        powerFlowService = jsonRetrofit.create(ServicesAPI.PowerFlowService.class);
        weatherService = jsonRetrofit.create(ServicesAPI.WeatherService.class);
        referralService = jsonRetrofit.create(ServicesAPI.ReferralService.class);
    }

    @Override
    public void setBaseUrl(String url) {
        super.setBaseUrl(url);

        String prefName = LoginActivity.class.getName();

        if( AppContextHolder.getInstance().getAppName().equalsIgnoreCase( "myEvneLioApplication" ) ) {
            prefName = LoginScreenActivity.class.getName();
        }

        SharedPreferences preferences = AppContextHolder.getInstance().getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // commit writes synchronously, so an initBaseUrl that follows at once reads the new value;
        // the current Retrofit is not rebuilt here.
        preferences.edit().putString("services_server_url", url).commit();
    }

    /**
     * Services are built lazily, so a URL saved after the first build only takes effect when
     * initBaseUrl is called again.
     */
    public ServicesAPI.PowerFlowService getPowerFlowService() {
        if(powerFlowService == null)
        {
            initBaseUrl();
        }
        return powerFlowService;
    }


    public ServicesAPI.WeatherService getWeatherService() {
        if(weatherService == null)
        {
            initBaseUrl();
        }
        return weatherService;
    }
}
