/*
 * Application entry point. onCreate initializes Firebase and analytics, registers the shared API
 * classes and timeout in initServices, then turns account limitation off and subscribes to
 * lifecycle events in configureServers. It implements ApiLifecycle by forwarding each base-URL and
 * cancellation call to both home-automation client singletons, and it registers itself as
 * MainApiClient's listener. On launch, the lifecycle callbacks may register the push token and
 * then either refresh widgets or open the site list. On session expiry, logout2 cancels requests
 * and clears tokens, cookies and caches before showing the login screen. attachBaseContext applies
 * the stored locale before onCreate runs.
 */
package com.evnelio.monitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.TaskStackBuilder;
import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evnelio.common.api.API;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.api.ServicesAPI;
import com.evnelio.common.models.FCMDeleteTokenInfoRequest;
import com.evnelio.common.models.FCMPostTokenInfoRequest;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.LoadDevicesManager;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.monitor.ui.SiteListActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.DynamicTokenStore;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;
import app.compare.SolarFieldCache;
import app.ui.FcmNotifications;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import widgets.WidgetIntents;

import core.AccountLimitState;
import core.AppContextHolder;
import base.AppLifecycleCallbacks;

import api.ApiLifecycle;
import api.ApiServices;
import api.HomeAutomationApiClient;
import api.HomeAutomationClient;

public class MonitorApplication extends Application implements ApiLifecycle {
    /**
     * Set in onCreate and returned by getInstance, so it is null for anything that runs before the
     * application's onCreate, such as attachBaseContext.
     */
    private static MonitorApplication ourInstance;

    public static MonitorApplication getInstance() {
        return ourInstance;
    }

    /**
     * Used only by logout2 to log the logout event.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // The Firebase AARs' init provider does this on a device; a host that installs no content
        // providers (Robolectric) needs it before FirebaseInstanceId is used below.
        com.google.firebase.FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // Assigned before initServices and configureServers, so anything they trigger that calls
        // getInstance gets this object.
        ourInstance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initServices();
        configureServers();
    }

    /**
     * Sets the static account-limit flag to false, removes the stored server URL under both the
     * current and legacy keys, and registers lifecycleCallbacks to receive launch, background and
     * session-expired events.
     */
    private void configureServers() {
        AccountLimitState accountLimitState = AccountLimitState.getInstance();
        AccountLimitState.enabled = false;
        accountLimitState.removeSetting("server_url");
        accountLimitState.removeLegacySetting("ha_server_url");
        accountLimitState.addListener(lifecycleCallbacks);
    }
    /**
     * onLaunch always finishes the activity it receives. It first refreshes widgets when the
     * intent carries the "update Widgets" extra; otherwise it fetches the instance token for
     * dynamic properties and opens SiteListActivity.
     */
    private AppLifecycleCallbacks lifecycleCallbacks = new AppLifecycleCallbacks() {
        @Override
        public void onLaunch(Activity activity) {
            // Called on every launch; registerFcmToken decides for itself whether anything is
            // sent.
            MonitorApplication.this.registerFcmToken(MonitorApplication.this);

            if (activity.getIntent().hasExtra("update Widgets")) {
                WidgetIntents.updateWidgets();
            } else {
                // The token fetch is asynchronous, so the site list starts without waiting for it.
                // Any failure, including getResult throwing on an unsuccessful task, is only
                // logged.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        try {
                            String token = task.getResult().getToken();
                            DynamicTokenStore.getInstance().fetchDynamicProperties(MonitorApplication.this, token);
                        } catch (Exception ex) {
                            Log.e("MonitorApplication", "failed to get token - " + ex.getMessage());
                        }
                    }
                });
                Intent readingActivity = new Intent(activity, SiteListActivity.class);
                // NEW_TASK with CLEAR_TOP clears any activities above an existing SiteListActivity
                // instead of stacking a second one.
                readingActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                readingActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(readingActivity);
            }
            // Finishing the launching activity in both branches keeps it off the back stack.
            activity.finish();
        }

        @Override
        public void onBackground(Activity activity) {

        }

        @Override
        public void onSessionExpired(boolean expired) {
            // The expired flag is not read; every session-expired event logs out, using the
            // context held by AppContextHolder.
            logout2(AppContextHolder.getInstance().getContext());
        }
    };

    /**
     * Runs only when LocaleProvider reports the user as not logged in. FcmNotifications supplies a
     * token request, which is posted to the home-automation token API. The request is stored
     * locally only when the response body has status "PASSED"; network failures are dropped, and
     * onLaunch calls this again on the next launch.
     */
    private void registerFcmToken(Context context) {
        if (!LocaleProvider.getInstance().isLoggedIn(context)) {
            FcmNotifications.syncDeviceToken(this, new FcmNotifications.TokenSyncCallback() {
                @Override
                public void accept(final FCMPostTokenInfoRequest request) {
                    HomeAutomationClient.getInstance2().getTokenApi().registerDeviceToken(request).enqueue(new Callback <HAValidationResult >() {
                        @Override
                        public void onResponse(Call <HAValidationResult > call, Response <HAValidationResult > response) {
                            if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                                FcmNotifications.storeTokenInfo(MonitorApplication.this, request);
                            }
                        }

                        @Override
                        public void onFailure(Call <HAValidationResult > call, Throwable t) {
                            //noop
                        }
                    });
                }
            });
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        base = wrapWithLocale(base);
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Builds a Locale from only the language of the stored locale, so a stored de-AT becomes plain
     * de. It makes that the JVM default, then applies it with the method that fits the API level.
     */
    private Context wrapWithLocale(Context base) {
        final String language = LocaleProvider.getInstance().getLocale(base).getLanguage();
        final Locale locale = new Locale(language);

        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(base, locale);
        }
        return updateLegacyLocale(base, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context createLocaleContext(Context context, Locale locale) {
        // From N on, the updated configuration is turned into a new context, and that new context,
        // not the one passed in, is returned.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
    @SuppressWarnings("deprecation")
    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Each ApiLifecycle call is passed to both home-automation clients in the same order, which
     * keeps the two in step.
     */
    @Override
    public void initBaseUrl() {
        HomeAutomationApiClient.getInstance3().initBaseUrl();
        HomeAutomationClient.getInstance2().initBaseUrl();
    }

    @Override
    public void setBaseUrl(String url) {
        HomeAutomationApiClient.getInstance3().setBaseUrl(url);
        HomeAutomationClient.getInstance2().setBaseUrl(url);
    }

    @Override
    public void buildClients(String haUrl) {
        HomeAutomationApiClient.getInstance3().buildClients(haUrl);
        HomeAutomationClient.getInstance2().buildClients(haUrl);
    }

    @Override
    public void cancelAll() {
        HomeAutomationApiClient.getInstance3().cancelAll();
        HomeAutomationClient.getInstance2().cancelAll();
    }

    /**
     * Gives AppContextHolder the application context, a tag and the list of API classes, and sets
     * a 120-second timeout on MainApiClient. It then initializes analytics and fetches the
     * instance token only to log it. Last, it registers this application as MainApiClient's
     * listener, so the ApiLifecycle methods above can be called from there.
     */
    public void initServices() {
        AppContextHolder.getInstance().init(this);
        AppContextHolder.getInstance().setTag("MonitoringApplication");
        ArrayList<Class> list = new ArrayList<>();
        list.add(API.class);
        list.add(ApiServices.class);
        list.add(ServicesAPI.class);
        AppContextHolder.getInstance().setClasses(list);
        com.evnelio.common.api.MainApiClient.getInstance().setTimeoutSeconds(120);

        AnalyticsProvider.init("UA-XXXXXXXX-X");

        // The token here only goes to the debug log; a failed task logs a warning and returns
        // before getResult, which would throw.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("MonitorApplication", "getInstanceId failed", task.getException());
                    return;
                }
                String token = task.getResult().getToken();
                Log.d("MonitorApplication", "token is " + token);
            }
        });

        com.evnelio.common.api.MainApiClient.getInstance().setListener(this);
    }

    /**
     * Cancels main API calls and clears loaded devices, then, only when not logged in per
     * LocaleProvider, asks the server to delete the stored push token. Next it resets the
     * account-limit flags, fires a server logout, disables and clears the session cookie store,
     * resets the site cache and wipes WebView cookies. Finally it opens LoginActivity in a cleared
     * task and records the logout in both analytics systems.
     */
    public void logout2(final Context context) {
        // Cancelling first stops in-flight main API calls before the state below is cleared.
        MainApiClient.getInstance().cancelAll();
        LoadDevicesManager.getInstance().clearAll();
        if (!LocaleProvider.getInstance().isLoggedIn(context)) {
            FcmNotifications.readStoredTokenInfo(this, new FcmNotifications.TokenInfoCallback() {
                @Override
                public void accept(final FCMPostTokenInfoRequest requestBody) {
                    // The delete request is rebuilt from the stored registration's application
                    // name and device token; every outcome is only written to the file log.
                    HomeAutomationClient.getInstance2().getTokenApi().deleteDeviceToken(new FCMDeleteTokenInfoRequest(requestBody.getClientApplicationName(), requestBody.getDeviceToken())).enqueue(new Callback <HAValidationResult >() {
                        @Override
                        public void onResponse(Call <HAValidationResult > call, Response <HAValidationResult > response) {
                            if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                               FileLogger.logDebug("FCM Token deleted from server");
                            } else {
                                FileLogger.logDebug("Failed to delete FCM Token from server");
                            }
                        }

                        @Override
                        public void onFailure(Call <HAValidationResult> call, Throwable t) {
                            FileLogger.logDebug("Failed to delete FCM Token from server");
                        }
                    });
                }
            });
        }
        // Both account-limitation flags are reset to false so the next account does not inherit
        // them; apply writes them asynchronously.
        SharedPreferences preferences = getSharedPreferences("AccountLimitation", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("limitedAccount", false).putBoolean("pendingApprovalAccount", false).apply();

        // Fire and forget: both callbacks are empty, and the teardown below runs at once, so the
        // session cookies are cleared after this call is only enqueued.
        Call <Void> call = com.evnelio.common.api.MainApiClient.getInstance().getAuthService().logout();
        call.enqueue(new Callback <Void >() {
            @Override
            public void onResponse(Call <Void > call, Response <Void > response) {}

            @Override
            public void onFailure(Call <Void > call, Throwable t) {}
        });
        SessionCookieStore.getInstance().setEnabled(false);
        SessionCookieStore.getInstance().clearCookies(MonitorApplication.getInstance());
        SolarFieldCache.getInstance().reset(MonitorApplication.getInstance());

        // From Lollipop, removeAllCookies runs asynchronously with no callback here. Older
        // versions need a CookieSyncManager instance before CookieManager is used, and they remove
        // cookies synchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieSyncManager.createInstance(this);
            if (CookieManager.getInstance().hasCookies()) {
                CookieManager.getInstance().removeAllCookie();
            }
        }

        // CLEAR_TASK with NEW_TASK makes the login screen the only activity in a fresh task;
        // arg_close_on_back is passed to LoginActivity.
        final Intent intent = new Intent(getInstance(), LoginActivity.class);
        intent.putExtra("arg_close_on_back", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        // With a null context, TaskStackBuilder starts the login intent from AppContextHolder's
        // context instead.
        if (context != null) {
            context.startActivity(intent);
        }
        else {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(AppContextHolder.getInstance().getContext());
            taskStackBuilder.addNextIntent(intent);
            taskStackBuilder.startActivities();
        }

        // The logout is reported to both the Google Analytics tracker and Firebase Analytics.
        AnalyticsProvider.getAnalytics().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Ui Action", "Button Press").setLabel("Logout Button").build());
        Bundle bundle = new Bundle();
        bundle.putString("action", "Logout Button");
        analytics.logEvent("Ui_Button_Press", bundle);
    }
}
