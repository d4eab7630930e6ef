/*
 * Declares the calls that activate or cancel weather guard for one alert on a site, with alertId
 * and alertSource filling path segments.
 */
package api;

import com.evnelio.common.models.HAValidationResult;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface WeatherGuardApi {
    /**
     * The action is fixed in the path, and both calls use POST with no body.
     */
    @POST("v1.0/sites/{siteId}/alert/{alertId}/{alertSource}/weather-guard/ACTIVATE")
    Call<HAValidationResult> activateWeatherGuard(@Path("siteId") Long siteId, @Path("alertId") String alertId, @Path("alertSource") String alertSource);

    @POST("v1.0/sites/{siteId}/alert/{alertId}/{alertSource}/weather-guard/CANCEL")
    Call<HAValidationResult> cancelWeatherGuardActivation(@Path("siteId") Long siteId, @Path("alertId") String alertId, @Path("alertSource") String alertSource);
}
