/*
 * Declares the calls that register and remove this device's push notification token with the
 * service.
 */
package api;

import com.evnelio.common.models.FCMDeleteTokenInfoRequest;
import com.evnelio.common.models.FCMPostTokenInfoRequest;
import com.evnelio.common.models.HAValidationResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.POST;

public interface NotificationTokenApi {
    @POST("v1.0/notification/channel/user/deviceToken")
    Call<HAValidationResult> registerDeviceToken(@Body FCMPostTokenInfoRequest body);

    /**
     * The generic HTTP form is needed because Retrofit's DELETE annotation cannot carry the token
     * body.
     */
    @HTTP(method = "DELETE", path = "v1.0/notification/channel/user/deviceToken", hasBody = true)
    Call<HAValidationResult> deleteDeviceToken(@Body FCMDeleteTokenInfoRequest body);
}
