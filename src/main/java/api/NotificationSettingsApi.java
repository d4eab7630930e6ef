/*
 * Declares the calls that read and update a user's notification settings for a site; both share
 * one path and differ by HTTP method.
 */
package api;

import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.PostNotificationsSettingRequest;
import com.evnelio.common.models.response.NotificationsSettingsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NotificationSettingsApi {
    @PUT("v1.0/notification/{siteId}/user/settings")
    Call<HAValidationResult> updateNotificationsSetting(@Path("siteId") Long siteId, @Body PostNotificationsSettingRequest body);

    @GET("v1.0/notification/{siteId}/user/settings")
    Call<NotificationsSettingsResponse> getNotificationSettings(@Path("siteId") Long siteId, @Query("clientApplicationName") String clientApplicationName);
}
