/*
 * Retrofit interfaces for power flow and weather widget endpoints; each method yields a Call that
 * runs only when it is executed or enqueued.
 */
package com.evnelio.common.api;

import com.evnelio.common.models.CurrentPowerFlow;
import com.evnelio.common.models.FeatureEnableResponse;
import com.evnelio.common.models.LoadTypeResponse;
import com.evnelio.common.models.response.WeatherWidgetResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ServicesAPI {

    public interface ReferralService {

    }

    public interface PowerFlowService {

        @GET("m/powerflow/site/{siteId}/latest")
        Call<CurrentPowerFlow> getPowerFlow(@Path("siteId") long siteId);

        @GET("m/powerflow/site/{siteId}/loadType")
        Call<LoadTypeResponse> getLoadType(@Path("siteId") long siteId);

        /**
         * Unlike the two calls above, this one puts the site id in the site query parameter, not
         * in the path.
         */
        @GET("m/powerflow/mobile/featureEnable")
        Call<FeatureEnableResponse> isPowerFlowFeatureEnabled(@Query("site") long siteId);
    }

    public interface WeatherService {

        @GET("weather/getWeatherWidget")
        @Headers({"Content-Type:application/json", "Accept:application/json"})
        Call<WeatherWidgetResponse> getWeatherWidget(@Query("siteId") long siteId);

        /**
         * Only the weather calls fix Content-Type and Accept to JSON; this one reads a bare JSON
         * boolean into a Boolean.
         */
        @GET("weather/m/isWeatherEnabled")
        @Headers({"Content-Type:application/json", "Accept:application/json"})
        Call<Boolean> isWeatherWidgetEnabled(@Query("application") String application);


    }
}
