/*
 * Declares Retrofit service interfaces whose methods describe HTTP endpoints for login and logout,
 * site dashboards and charts, user settings, layout data, translations, site lists and weather.
 * Each relative path is resolved against the base URL of the Retrofit instance that creates the
 * service. Each method returns a Call that does nothing until it is executed or enqueued. Several
 * endpoints attach CONNECT_TIMEOUT, READ_TIMEOUT and WRITE_TIMEOUT headers, which Retrofit sends
 * as ordinary request headers.
 */
package com.evnelio.common.api;

import com.evnelio.common.models.ActivationResponse;
import com.evnelio.common.models.CurrentPowerFlowResponse;
import com.evnelio.common.models.EnergyConsumptionWrapperResponse;
import com.evnelio.common.models.EnvironmentBenefitsResponse;
import com.evnelio.common.models.EstimatedProductionResponse;
import com.evnelio.common.models.GlobalPropertiesResponse;
import com.evnelio.common.models.SiteLowCostResponse;
import com.evnelio.common.models.SolarSite;
import com.evnelio.common.models.TermsAndConditionsResponse;
import com.evnelio.common.models.User;
import com.evnelio.common.models.WeatherData;
import com.evnelio.common.models.fieldOverview.BillingPeriodFieldOverview;
import com.evnelio.common.models.fieldOverview.FieldOverviewResponse;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.ComponentInfo;
import com.evnelio.common.models.layout.EnergyTimeSpan;
import com.evnelio.common.models.layout.LayoutEnergyRequest;
import com.evnelio.common.models.layout.LogicalLayoutResponse;
import com.evnelio.common.models.layout.PhysicalLayoutResponse;
import com.evnelio.common.models.response.AdvantageResponse;
import com.evnelio.common.models.response.CurrentPowerResponse;
import com.evnelio.common.models.response.EnergySpanResponse;
import com.evnelio.common.models.response.LocalesListResponse;
import com.evnelio.common.models.response.SiteListResponse;
import com.evnelio.common.models.response.TranslationResponse;
import com.evnelio.common.models.response.UserLimitations;
import com.evnelio.common.models.response.UserResponse;
import com.evnelio.common.models.response.WeatherForecastResponse;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import app.login.RegistrationRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * List of APIs we connect to on the server side
 */
public class API {

    public interface AuthService {
        /**
         * signUp posts the credentials as form fields j_username and j_password in a url-encoded
         * body rather than as JSON.
         */
        @FormUrlEncoded
        @POST("login")
        Call<UserResponse> signUp(@Field("j_username") String username, @Field("j_password") String password);

        /**
         * The two demo logins differ only in path, and Retrofit leaves a null locale out of the
         * query string.
         */
        @GET("mapperdemologin")
        Call<UserResponse> demoLogin(@Query("locale") String locale);

        @GET("demologin")
        Call<UserResponse> monitorDemoLogin(@Query("locale") String locale);

        @GET("logout")
        Call<Void> logout();
    }

    /**
     * Most ids here are boxed Long, so a null id can reach a {siteId} path, and Retrofit rejects
     * it when the call is built.
     */
    public interface SiteJsonDataService {
        @GET("registration/registrationState.json")
        Call<UserLimitations> getUserLimitations();

        /**
         * Each timeout header holds 5000, the smallest value declared in these interfaces.
         */
        @GET("GlobalProperties.json")
        @Headers({"CONNECT_TIMEOUT:5000", "READ_TIMEOUT:5000", "WRITE_TIMEOUT:5000"})
        Call<GlobalPropertiesResponse> getGlobalProperties();

        @GET("site/{siteId}/energyDashboardChart")
        Call<JsonObject> getDashboardEnergyChartData(@Path("siteId") Long id, @Query("chartField") String chartField, @Query("endDate") String endDate);

        /**
         * This has the same path and parameters as getDashboardEnergyChartData; it differs only by
         * the three timeout headers set to 30000, while the plain variant sends none.
         */
        @GET("site/{siteId}/energyDashboardChart")
        @Headers({"CONNECT_TIMEOUT:30000", "READ_TIMEOUT:30000", "WRITE_TIMEOUT:30000"})
        Call<JsonObject> getDashboardEnergyChartDataWithShortTimeout(@Path("siteId") Long id, @Query("chartField") String chartField, @Query("endDate") String endDate);

        @GET("site/{siteId}/powerDashboardChart")
        Call<JsonObject> getDashboardPowerChartData(@Path("siteId") Long id, @Query("chartField") String chartField, @Query("endDate") String endDate);

        /**
         * The power chart follows the same pairing and differs from getDashboardPowerChartData
         * only by its 30000 timeout headers.
         */
        @GET("site/{siteId}/powerDashboardChart")
        @Headers({"CONNECT_TIMEOUT:30000", "READ_TIMEOUT:30000", "WRITE_TIMEOUT:30000"})
        Call<JsonObject> getDashboardPowerChartDataWithShortTimeout(@Path("siteId") Long id, @Query("chartField") String chartField, @Query("endDate") String endDate);

        /**
         * foldUp is a primitive boolean, so it is always sent, as foldUp=true or foldUp=false;
         * startTime and endTime are filled from startDate and endDate.
         */
        @GET("site/{siteId}/customEnergyDashboardChart")
        Call<JsonObject> getCustomDashboardEnergyChart(@Path("siteId") Long id, @Query("timeUnit") String timeUnit, @Query("foldUp") boolean foldUp, @Query("startTime") String startDate, @Query("endTime") String endDate);

        @GET("site/{siteId}/customEnergyDashboardChart")
        @Headers({"CONNECT_TIMEOUT:30000", "READ_TIMEOUT:30000", "WRITE_TIMEOUT:30000"})
        Call<JsonObject> getCustomDashboardEnergyChartWithShortTimeout(@Path("siteId") Long id, @Query("timeUnit") String timeUnit, @Query("foldUp") boolean foldUp, @Query("startTime") String startDate, @Query("endTime") String endDate);

        /**
         * The id is a primitive long, so the path always holds a number, unlike the Long ids
         * above.
         */
        @GET("site/{siteId}/isLowCostSiteForUser.json")
        Call<SiteLowCostResponse> getLowCost(@Path("siteId") long siteId);

        @GET("site/{siteId}/energyCompare.json")
        Call<JsonObject> getComparativeChartData(@Path("siteId") Long id);

        @POST("registration/resendEmail.json")
        Call<JsonObject> upgradeToFullAccount();

        @GET("site/{siteId}/envBenefits.json")
        Call<EnvironmentBenefitsResponse> getEnvironmentBenefits(@Path("siteId") Long id);

        /**
         * getLoadType is a boxed Boolean, so passing null drops it from the query string.
         */
        @GET("site/{siteId}/currentPowerFlow.json")
        Call<CurrentPowerFlowResponse> getCurrentPowerFlow(@Path("siteId") long siteId, @Query("getLoadType") Boolean getLoadType);

        /**
         * The billing period object is written as the request body by the converter configured on
         * the Retrofit instance.
         */
        @POST("v3/sites/{siteId}/billingPeriod")
        Call<Void> saveBillingPeriodDetails(@Path("siteId") Long siteId, @Body BillingPeriodFieldOverview billingPeriodFieldOverview);

        @GET("users/getTnCInfo")
        Call<TermsAndConditionsResponse> getTermsAndConditionsInfo();

        /**
         * tcVersion and tcVersionTS travel as query parameters of a GET, and the reply body is
         * ignored (Void).
         */
        @GET("users/ackTnC")
        Call<Void> sendTermsAndConditionsAck(@Query("tcVersion") String tcVersion, @Query("tcVersionTS") Long timestamp);

        /**
         * This shares the v3/sites/{siteId} path with the StandAloneDashboardService calls; only
         * the stats query and the response type set them apart.
         */
        @GET("v3/sites/{siteId}")
        Call<FieldOverviewResponse> getFieldOverview(@Path("siteId") Long id);

        @GET("geoIp/isEuropeanCountry")
        @Headers({"Content-Type:application/json", "Accept:application/json"})
        Call<JsonObject> isEuropeanCountry();

        /**
         * Content-Type and Accept are fixed to JSON, and the registration request is written as
         * the body.
         */
        @POST("registration/systemOwner/selfRegistration")
        @Headers({"Content-Type:application/json", "Accept:application/json"})
        Call<ActivationResponse> register(@Body RegistrationRequest request);

        /**
         * Both values travel as query parameters even though this is a POST with no body
         * parameter.
         */
        @POST("registration/resendOwnerEmail")
        @Headers({"Content-Type:application/json", "Accept:application/json"})
        Call<ActivationResponse> resendEmail(@Query("encodedEmail") String email, @Query("locale") String locale);


    }

    public interface UserOperationsService {

        @GET("user/details")
        Call<UserResponse> getUserDetails();

        /**
         * The String parameter is sent as the request body through the configured converter,
         * alongside the locale query value.
         */
        @PUT("user/updatelocale")
        Call<Void> updateLocale(@Query("locale") String locale, @Body String emptyBody);

        /**
         * This follows the same pattern as updateLocale, but the server's reply is read as a User.
         */
        @PUT("user/updateSI")
        Call<User> updateSystemUnit(@Query("isu") String updatedSystemUnit, @Body String emptyBody);
    }

    /**
     * These calls work with raw Gson JsonObject values rather than typed models, so properties
     * pass through without a fixed schema.
     */
    public interface UserJsonOperationsService {
        @GET("user/dynamic_properties")
        Call<JsonObject> getDynamicProperties();

        @PUT("user/dynamic_properties")
        @Headers("Content-Type:application/json")
        Call<Void> putDynamicProperties(@Body JsonObject dynamicProperties);

    }

    public interface LayoutJsonService {

        /**
         * The site-wide call carries 120000 timeout headers and the zone overload sends none.
         * Retrofit repeats reporters once per list element, so [7, 9] gives
         * reporters=7&reporters=9.
         */
        @GET("sites/{siteId}/layout/logical.json")
        @Headers({"CONNECT_TIMEOUT:120000", "READ_TIMEOUT:120000", "WRITE_TIMEOUT:120000"})
        Call<LogicalLayoutResponse> getLogicalLayout(@Path("siteId") String id, @Query("reporters") List<Long> optimizerIds, @Query("timeUnit") EnergyTimeSpan unit);


        /**
         * This overload puts a zone id in the path, and Java tells the two apart by the extra Long
         * parameter.
         */
        @GET("sites/{siteId}/zones/{zoneId}/layout/logical.json")
        Call<LogicalLayoutResponse> getLogicalLayout(@Path("siteId") String id, @Path("zoneId") Long zoneId, @Query("reporters") List<Long> optimizerIds, @Query("timeUnit") EnergyTimeSpan unit);

        @GET("sites/{siteId}/layout/physical.json")
        @Headers({"CONNECT_TIMEOUT:120000", "READ_TIMEOUT:120000", "WRITE_TIMEOUT:120000"})
        Call<PhysicalLayoutResponse> getPhysicalLayout(@Path("siteId") String id);

        @GET("sites/{siteId}/zones/{zoneId}/layout/physical.json")
        Call<PhysicalLayoutResponse> getPhysicalLayout(@Path("siteId") String id, @Path("zoneId") Long zoneId);

        /**
         * The reply is a JSON object keyed by component id, which the converter reads into a Map
         * with Long keys.
         */
        @GET("sites/{siteId}/layout/info.json")
        Call<Map<Long, ComponentInfo>> getInfo(@Path("siteId") String id, @Query("reporters") List<Long> optimizerIds);

        /**
         * The LayoutEnergyRequest travels as the POST body; timeUnit is a plain String here,
         * whereas getLogicalLayout takes an EnergyTimeSpan.
         */
        @POST("sites/{siteId}/layout/energy.json")
        Call<Map<Long, ComponentEnergy>> getEnergy(@Path("siteId") String id, @Query("timeUnit") String unit, @Body LayoutEnergyRequest layoutEnergyRequest);

        @GET("advantedge/site/{siteId}/optimizers")
        Call<AdvantageResponse> getAdvantageOptimizers(@Path("siteId") Long siteId);
    }

    public interface LocalizationService {
        @GET("i18n/localelist")
        Call<LocalesListResponse> getSupportedLocales();

        /**
         * localeCode fills a path segment, so the chosen locale changes the URL itself rather than
         * a query value.
         */
        @GET("i18n/fetchtranslations/{localeCode}/API")
        Call<TranslationResponse> getTranslation(@Path("localeCode") String localeCode);
    }


    public interface SiteDataService {
        /**
         * size and startIndex are primitive ints and are always sent, while a null searchText,
         * sortProperty or sortOrder is omitted.
         */
        @GET("fields/list")
        Call<SiteListResponse> getSiteList(@Query("size") int pageSize, @Query("startIndex") int startIndex, @Query("searchText") String searchString, @Query("sortProperty") String sortProperty, @Query("sortOrder") String sortOrder);

        /**
         * This is the only site call in this interface that takes the id as a String.
         */
        @GET("site/{siteId}/details")
        Call<SolarSite> getSiteById(@Path("siteId") String siteId);

        @GET("field/{siteId}/currentPower")
        Call<CurrentPowerResponse> getCurrentPower(@Path("siteId") long siteId);

        /**
         * This returns the FieldOverviewResponse from models.response, not the fieldOverview type
         * used by SiteJsonDataService.getFieldOverview; the fully qualified name keeps the two
         * apart.
         */
        @GET("field/{siteId}/fieldOverview")
        Call<com.evnelio.common.models.response.FieldOverviewResponse> getFieldOverview(@Path("siteId") long siteId);

        @GET("field/{siteId}/dataTimeSpan")
        Call<EnergySpanResponse> getEnergySpan(@Path("siteId") long siteId);
    }

    public interface WeatherService {
        @GET("field/{siteId}/weatherForecast")
        Call<WeatherForecastResponse> getWeatherForecast(@Path("siteId") long siteId);

        @GET("field/{siteId}/liveWeather")
        Call<WeatherData> getLiveWeather(@Path("siteId") long siteId);

    }

    public interface SelreRoStandAloneService {

    }

    /**
     * Both methods request the same path with a stats query and differ only in the type the body
     * is read into.
     */
    public interface StandAloneDashboardService {
        @GET("v3/sites/{siteId}")
        Call<EnergyConsumptionWrapperResponse> getStandAloneEnergyConsumption(@Path("siteId") Long id, @Query("stats") String status);

        @GET("v3/sites/{siteId}")
        Call<EstimatedProductionResponse> getStandAloneEstimatedProduction(@Path("siteId") Long id, @Query("stats") String status);

    }

    public interface ExcessPvPrioritiesService {

    }

}
