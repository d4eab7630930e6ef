/*
 * Adds the main home automation endpoint interface on top of HomeAutomationClient, built from the
 * same jsonRetrofit. It is kept in its own lazily created singleton, apart from the parent's
 * instance. The first getApiService call runs the full initialization, which also creates the
 * parent's notification and weather guard APIs.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnelio.common.ui.activities.LoginActivity;

import core.AppContextHolder;

import app.login.LoginScreenActivity;

public class HomeAutomationApiClient extends HomeAutomationClient {

    private static HomeAutomationApiClient instance3;
    private ApiServices.HomeAutomationApi apiService;

    /**
     * Created on first call, without locking.
     */
    public static HomeAutomationApiClient getInstance3() {
        if (instance3 == null)
            instance3 = new HomeAutomationApiClient();
        return instance3;
    }

    @Override
    public void initBaseUrl() {
        super.initBaseUrl();
        String loginClass = AppContextHolder.getInstance().getAppName().equalsIgnoreCase("myEvneLioApplication") ? LoginScreenActivity.class.getName() : LoginActivity.class.getName();
        SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences(loginClass, Context.MODE_PRIVATE);
        // Repeats the parent's preference lookup after super has already built jsonRetrofit, so
        // this assignment changes baseUrl but not the Retrofit that apiService comes from.
        baseUrl = prefs.getString(LoginActivity.haUrlKey, "https://ha.monitoring.example/api/homeautomation/");
        // Uses the jsonRetrofit built by super.initBaseUrl, so it gets that base URL and the
        // Expose-only Gson.
        apiService = jsonRetrofit.create(ApiServices.HomeAutomationApi.class);
    }


    public ApiServices.HomeAutomationApi getApiService() {
        if (apiService == null)
            initBaseUrl();
        return apiService;
    }

}
