/*
 * Declares the Retrofit endpoints for the home automation service. They cover sites, load devices,
 * appliances, storage batteries, billing accounts and sessions, scenarios and report downloads.
 * Retrofit turns each annotated method into a Call whose relative path is resolved against the
 * base URL of the Retrofit instance that creates the interface, and HomeAutomationApiClient builds
 * that instance from a stored preference. Bodies go through that instance's Gson converter, so
 * only model fields marked with Expose are sent or read. Nothing runs until a caller executes or
 * enqueues the returned Call, for example through CallEnqueuer.
 */
package api;

import com.evnelio.common.models.AccessLevelRequest;
import com.evnelio.common.models.AccessLevelResponse;
import com.evnelio.common.models.ActivationResponse;
import com.evnelio.common.models.AllowedDevicesResponse;
import com.evnelio.common.models.AppliancesResponse;
import com.evnelio.common.models.BackupReserveRequest;
import com.evnelio.common.models.BatteryNameRequest;
import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.DurationLimit;
import com.evnelio.common.models.EVExcessPVRequest;
import com.evnelio.common.models.EVTriggersRequest;
import com.evnelio.common.models.ExcessPvPriorities;
import com.evnelio.common.models.ExcessPvPrioritiesRequest;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.IsShowSmartHomeResponse;
import com.evnelio.common.models.LoadActivationStateRequestBody;
import com.evnelio.common.models.LoadDeviceConfig;
import com.evnelio.common.models.LoadDeviceExcessPVConfiguration;
import com.evnelio.common.models.LoadDeviceIcon;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.SaveApplianceDetailsResult;
import com.evnelio.common.models.Scenario;
import com.evnelio.common.models.SiteBillingSettingsRequest;
import com.evnelio.common.models.Storage;
import com.evnelio.common.models.TriggersRequest;
import com.evnelio.common.models.ValidationResult;
import com.evnelio.common.models.definedSiteApplianceRequest;
import com.evnelio.common.models.selreRo.ChargingHistoryNew;
import com.evnelio.common.models.selreRo.EVActivationDetails;
import com.evnelio.common.models.response.BillingAccountsResponse;
import com.evnelio.common.models.response.CreateScenarioResponse;
import com.evnelio.common.models.response.ExpenseReportResponse;
import com.evnelio.common.models.response.HomeAutomationPermittedActionsResponse;
import com.evnelio.common.models.response.ScenariosResponse;
import com.evnelio.common.models.siteApplianceRequest;

import okhttp3.ResponseBody;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ApiServices {

    /**
     * Paths are relative with no leading slash, so Retrofit appends them after the base URL, which
     * it requires to end in a slash; a leading slash would instead drop the base URL's own path.
     */
    public interface HomeAutomationApi {
        /**
         * A null Long in a Path parameter makes Retrofit throw when the request is built, so every
         * siteId here must be set.
         */
        @GET("v1.0/sites/{siteId}/isShowSmartHome")
        Call<IsShowSmartHomeResponse> getIsShowSmartHome(@Path("siteId") Long siteId);

        /**
         * userType is a query parameter; Retrofit leaves a null query value out of the URL instead
         * of failing.
         */
        @GET("v1.0/sites/{siteId}/accessLevel")
        Call<AccessLevelResponse> getAccessLevel(@Path("siteId") Long siteId, @Query("userType") String userType);

        /**
         * Device-level paths put the site id straight after the version, with no sites segment,
         * unlike the site-level paths; updateEvExcessPv uses this same path with another body and
         * result type.
         */
        @PUT("v1.0/{siteId}/devices/{deviceId}/excessPVConfiguration")
        Call<ValidationResult> updateDeviceExcessPvConfiguration(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body LoadDeviceExcessPVConfiguration body);

        @PUT("v1.0/sites/{siteId}/excessPvPriorities")
        Call<ActivationResponse> updatePriorities(@Path("siteId") Long siteId, @Body ExcessPvPrioritiesRequest body);

        @GET("v1.0/sites/{siteId}/excessPvPriorities")
        Call<ExcessPvPriorities> getExcessPvPriorities(@Path("siteId") Long siteId);

        @GET("v1.0/sites/{siteId}/allowedDevices")
        Call<AllowedDevicesResponse> getAllowedDevices(@Path("siteId") Long siteId);

        @PUT("v1.0/sites/{siteId}/updateAccessLevel")
        Call<Void> updateAccessLevel(@Path("siteId") Long siteId, @Body AccessLevelRequest body);

        /**
         * Takes a primitive long, so a caller's null Long throws on unboxing before any Call
         * exists.
         */
        @GET("v1.0/sites/{siteId}/userPermissions")
        Call<HomeAutomationPermittedActionsResponse> getPermittedActions(@Path("siteId") long siteId);

        /**
         * The type filter is fixed inside the path string, so this call only asks for appliances
         * of type VEHICLE.
         */
        @GET("v1.0/sites/{siteId}/appliances?type=VEHICLE")
        Call<AppliancesResponse> getSiteAppliances(@Path("siteId") Long siteId);

        /**
         * A null lastUpdateTime is simply omitted from the query.
         */
        @GET("v1.0/sites/{siteId}/devices")
        Call<LoadDeviceResponse> getLoadDevices(@Path("siteId") Long siteId, @Query("lastupdatetime") Long lastUpdateTime);

        @PUT("v1.0/{siteId}/devices/{deviceId}/activationState")
        Call<ValidationResult> updateActivationState(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body LoadActivationStateRequestBody body);

        @PUT("v1.0/{siteId}/devices/{deviceId}/settings")
        Call<ValidationResult> updateDeviceConfig(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body LoadDeviceConfig body);

        /**
         * The icons location is sent as a query value named path, not as a URL path segment.
         */
        @GET("v1.0/resources/icons/")
        Call<List<LoadDeviceIcon>> getDeviceIcons(@Query("path") String iconsPath);

        /**
         * Retrofit matches parameters to placeholders by name, so the device id coming first and
         * the site id last still fill the right segments.
         */
        @POST("v1.0/{siteId}/devices/{deviceId}/connectAppliance")
        Call<AppliancesResponse> connectAppliance(@Path("deviceId") long deviceId, @Body siteApplianceRequest body, @Path("siteId") Long siteId);

        @GET("v1.0/storage/duration/limit")
        Call<DurationLimit> getDurationLimit();

        @GET("v1.0/storage/{siteId}/getBatteries")
        Call<Storage> getStorage(@Path("siteId") Long siteId);

        @PUT("v1.0/storage/battery/name")
        Call<Storage> updateBatteryName(@Body BatteryNameRequest body);

        @PUT("v1.0/storage/{siteId}/backupReserve")
        Call<Storage> setBackupReserve(@Path("siteId") Long siteId, @Body BackupReserveRequest body);

        /**
         * The second placeholder receives the enabled flag as text, placed as a literal path
         * segment after the site; the reply is parsed as Storage.
         */
        @PUT("v1.0/sites/{siteId}/weatherGuardSettings/{ENABLED}")
        Call<Storage> setWeatherGuardConfiguration(@Path("siteId") Long siteId, @Path("ENABLED") String enabled);

        @POST("v1.0/sites/{siteId}/appliance")
        Call<SaveApplianceDetailsResult> saveAppliance(@Path("siteId") Long siteId, @Body siteApplianceRequest body);

        /**
         * Same path as saveAppliance but with PUT, and here the body comes before the site id.
         */
        @PUT("v1.0/sites/{siteId}/appliance")
        Call<HAValidationResult> updateAppliance(@Body siteApplianceRequest body, @Path("siteId") Long siteId);

        /**
         * Retrofit's DELETE annotation does not allow a body, so the generic HTTP form with
         * hasBody set is used to send the appliance with a DELETE.
         */
        @HTTP(method = "DELETE", path = "v1.0/sites/{siteId}/appliance", hasBody = true)
        Call<AppliancesResponse> deleteSiteAppliance(@Body siteApplianceRequest body, @Path("siteId") Long siteId);

        /**
         * Returned as a raw Gson JsonObject, so the caller reads the models by hand instead of
         * through a model class.
         */
        @GET("v1.0/appliances")
        Call<JsonObject> getApplianceModels(@Query("type") String type);

        @PUT("v1.0/sites/{siteId}/devices/{deviceId}/billing-settings")
        Call<HAValidationResult> putSiteBillingSettings(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body SiteBillingSettingsRequest billingSettingsRequest);

        /**
         * The trailing slash is part of the path and is sent as written; the billing account is
         * identified by its UUID string.
         */
        @PUT("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/{siteBillingAccountUuid}/current-session/")
        Call<HAValidationResult> startBillingSession(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Path("siteBillingAccountUuid") String siteBillingAccountUuid);

        /**
         * sessionStartTime is a primitive long and goes into the URL as its decimal text to name
         * the historic session.
         */
        @PUT("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/{siteBillingAccountUuid}/historic-session/{sessionStartTime}")
        Call<HAValidationResult> updateHistoricSession(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Path("siteBillingAccountUuid") String siteBillingAccountUuid, @Path("sessionStartTime") long sessionStartTime);

        @DELETE("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/current-session/")
        Call<HAValidationResult> deleteCurrentBillingSession(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId);

        @DELETE("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/historic-session/{sessionStartTime}")
        Call<HAValidationResult> deleteHistoricSession(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Path("sessionStartTime") long sessionStartTime);

        /**
         * Every number here is primitive, so none can be null; startTime and endTime bound the
         * history and timeRange is passed through as text.
         */
        @GET("v1.0/{siteId}/devices/{deviceId}/applianceSessionsHistory")
        Call<ChargingHistoryNew> getChargingHistory(@Path("siteId") long siteId, @Path("deviceId") long deviceId, @Query("startTime") long startTime, @Query("endTime") long endTime, @Query("timeRange") String timeRange);

        @GET("v1.0/{siteId}/devices/{deviceId}/expenseReport")
        Call<ExpenseReportResponse> generateExpenseReport(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Query("startTime") Long startTime, @Query("endTime") Long endTime, @Query("userLocale") String userLocale);

        @DELETE("v1.0/sites/{siteId}/billing-account/{siteBillingAccountUuid}")
        Call<HAValidationResult> deleteBillingAccount(@Path("siteId") Long siteId, @Path("siteBillingAccountUuid") String siteBillingAccountUuid);

        @PUT("v1.0/sites/{siteId}/billing-account")
        Call<HAValidationResult> putBillingAccount(@Path("siteId") Long siteId, @Body BillingAccount billingAccount);

        @PUT("v1.0/sites/{siteId}/scenario/{scenarioId}")
        Call<HAValidationResult> triggerScenario(@Path("siteId") Long siteId, @Path("scenarioId") String scenarioId);

        @GET("v1.0/sites/{siteId}/scenarios")
        Call<ScenariosResponse> getScenarios(@Path("siteId") Long siteId);

        @DELETE("v1.0/sites/{siteId}/scenario/{scenarioId}")
        Call<HAValidationResult> deleteScenario(@Path("siteId") Long siteId, @Path("scenarioId") String scenarioId);

        @PUT("v1.0/sites/{siteId}/scenario")
        Call<CreateScenarioResponse> createScenario(@Path("siteId") Long siteId, @Body Scenario scenario);

        /**
         * ResponseBody hands back the raw report bytes with no conversion; the caller must read
         * and close it.
         */
        @GET("v1.0/resources/downloadReport/{filename}")
        Call<ResponseBody> downloadFile(@Path("filename") String filename);

        @GET("v1.0/sites/{siteId}/billing-account")
        Call<BillingAccountsResponse> getBillingAccounts(@Path("siteId") Long siteId);

        /**
         * The path is built from constant strings joined at compile time, which annotations
         * accept, and equals a single literal.
         */
        @PUT("v1.0/" + "{siteId}/devices/{deviceId}/activate")
        Call<HAValidationResult> activateSelreRo(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body EVActivationDetails activationDetails);

        @PUT("v1.0/" + "{siteId}/devices/{deviceId}/excessPVConfiguration")
        Call<HAValidationResult> updateEvExcessPv(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body EVExcessPVRequest body);

        /**
         * updateEvTriggers and updateSchedulerTriggers hit the same endpoint and differ only in
         * body model and result type.
         */
        @PUT("v1.0/" + "{siteId}/devices/{deviceId}/schedulerTriggers")
        Call<HAValidationResult> updateEvTriggers(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body EVTriggersRequest body);

        @PUT("v1.0/" + "{siteId}/devices/{deviceId}/schedulerTriggers")
        Call<ValidationResult> updateSchedulerTriggers(@Path("siteId") Long siteId, @Path("deviceId") Long deviceId, @Body TriggersRequest body);

        /**
         * Overloads updateAppliance, but with POST and an inventory model UUID in the path; Java
         * picks the overload by the body's type.
         */
        @POST("v1.0/sites/{siteId}/appliancesInventoryModel/{applianceInventoryModelUUID}")
        Call<HAValidationResult> updateAppliance(@Body definedSiteApplianceRequest body, @Path("siteId") Long siteId, @Path("applianceInventoryModelUUID") String uuid);

        /**
         * Overloads saveAppliance with PUT on the inventory-model path, again chosen by the body's
         * type.
         */
        @PUT("v1.0/sites/{siteId}/appliancesInventoryModel")
        Call<SaveApplianceDetailsResult> saveAppliance(@Body definedSiteApplianceRequest body, @Path("siteId") Long siteId);

        /**
         * The generic HTTP form without a body behaves like a plain DELETE.
         */
        @HTTP(method = "DELETE", path = "v1.0/sites/{siteId}/appliancesInventoryModel/{applianceInventoryModelUUID}")
        Call<AppliancesResponse> deleteAppliance(@Path("siteId") Long siteId, @Path("applianceInventoryModelUUID") String applianceUUID);
    }
}
