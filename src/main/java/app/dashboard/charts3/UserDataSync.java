/*
 * Synchronises the signed-in user's profile, supported locales and translations with the server
 * and stores the results locally. syncUserDetails fetches the user, saves it through
 * saveUserDetails and updates Firebase messaging topics. It then stores the locale, sends an
 * analytics event, switches the translation locale on a background thread and posts the response
 * on the EventBus. fetchLocales loads the locale list into TranslationManager and
 * SharedPreferences, while syncTranslations downloads one locale's strings and reports the outcome
 * as a Notice event. Most state lives in SharedPreferences files and other singletons; the
 * instance itself holds only the pending locales call and a listener.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.AccountResponse;
import com.evnelio.common.models.LocaleInfoResponse;
import com.evnelio.common.models.User;
import com.evnelio.common.models.response.LocalesListResponse;
import com.evnelio.common.models.response.TranslationResponse;
import com.evnelio.common.models.response.UserResponse;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.Refreshable;

import app.notice.Notice;
import api.CallEnqueuer;
import core.AccountLimitState;
import core.AppContextHolder;
import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDataSync {
    private static UserDataSync instance;
    /**
     * Most recent locales request, kept so that a new fetch can cancel it.
     */
    private Call<LocalesListResponse> localesCall;
    private UserSyncListener listener;

    public static void saveUserDetails(UserResponse userResponse) {
        saveUserDetailsWithCallback(userResponse, null);
    }

    //Users Details
    public static void saveUserDetailsWithCallback(UserResponse userResponse, UserSyncListener listener) {
        Context c = AppContextHolder.getInstance().getContext();
        if (userResponse == null) {
            return;
        }
        SharedPreferences userDetails = c.getSharedPreferences("sp_user_details", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userDetails.edit();

        Boolean trustedInstaller = userResponse.trustedInstaller;
        // A missing flag is stored as false.
        editor.putBoolean("USER_DETAILS_TRUSTED_INSTALLER", trustedInstaller != null ? trustedInstaller : false);

        editor.putString("user_name", userResponse.firstName);

        // Role is "Owner" without an account, "Vendor" when the account id equals 32, otherwise
        // "Installer"; the same rule drives the analytics dimension in syncUserDetails and the
        // user-type flag written below.
        String roleId = "Owner";
        AccountResponse account = userResponse.getAccount();
        if (account != null) {
            editor.putLong("USER_DETAILS_ACCOUNT_ID", userResponse.account.getAccountId());
            if (account.getAccountId() == 32) {
                roleId = "Vendor";
            } else {
                roleId = "Installer";
            }
        }
        FirebaseAnalytics.getInstance(c).setUserProperty("Role", roleId);
        // commit writes synchronously, so these values are on disk before the later steps run.
        editor.commit();
        if (userResponse.accountRole != null) {
            if (userResponse.accountRole.equalsIgnoreCase("LimitedAccount")) {
                AccountLimitState.getInstance().setLimitedAccount(Boolean.TRUE);
                if (listener != null) {
                    listener.onLocalesReady();
                }
            }
            if (userResponse.accountRole.equalsIgnoreCase("PendingApprovalAccount")) {
                AccountLimitState.getInstance().setPendingApprovalAccount(Boolean.TRUE);
                if (listener != null) {
                    listener.onLocalesReady();
                }
            }
            // Runs whenever a role string is present, so even a normal role writes the current
            // AccountLimitState flags, including ones set earlier.
            saveAccountLimitation();
        }

        LocaleProvider.getInstance().saveRole(AppContextHolder.getInstance().getContext(), roleId);
        LocaleProvider.getInstance().saveUserInfo(c, userResponse.email, userResponse.firstName + " " + userResponse.lastName);
        LocaleProvider.getInstance().saveMetrics(c, userResponse.metrics);
        SharedPreferences userType = c.getSharedPreferences("user_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editType = userType.edit();
        editType.putBoolean("is_evnelio_user", userResponse.getAccount() != null && userResponse.getAccount().getAccountId() == 32);
        editType.commit();
    }

    public static synchronized UserDataSync getInstance() {
        if (instance == null) {
            instance = new UserDataSync();
        }
        return instance;
    }

    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private static void saveAccountLimitation() {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences accountLimitation = c.getSharedPreferences("AccountLimitation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = accountLimitation.edit();
        editor.putBoolean("limitedAccount", AccountLimitState.getInstance().isLimitedAccount());
        editor.putBoolean("pendingApprovalAccount", AccountLimitState.getInstance().isPendingApprovalAccount());
        editor.commit();
    }

    /**
     * Stores the codes as one JSON array string, which getSupportedLocales2 parses back.
     */
    private void saveSupportedLocales(List<String> localesCodes) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences locales = c.getSharedPreferences("sp_supported_locales", Context.MODE_PRIVATE);
        SharedPreferences.Editor localesEditor = locales.edit();

        Gson jsonConverter = new Gson();
        localesEditor.putString("supported_locales", jsonConverter.toJson(localesCodes));
        localesEditor.apply();
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Returns null, not an empty list, when nothing has been stored; the TypeToken keeps the
     * List<String> element type for Gson.
     */
    public List<String> getSupportedLocales2() {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences locales = c.getSharedPreferences("sp_supported_locales", Context.MODE_PRIVATE);
        Gson jsonConverter = new Gson();
        String str = locales.getString("supported_locales", "");

        if (!TextUtils.isEmpty(str)) {
            Type type = new TypeToken<List<String>>() {
            }.getType();
            return jsonConverter.fromJson(str, type);
        } else {
            return null;
        }
    }

    /**
     * Subscribes to the app topic, "Android", the locale, the role and the app version name, and
     * drops the topic of a previous locale, role or version when it differs. The previous role and
     * version come from "user_type" and default to the new value, so on the first run nothing is
     * unsubscribed. Any exception, such as a missing package, is caught and printed and stops the
     * remaining subscriptions.
     */
    public void registerFirebaseTopics(String locale, String role) {
        try {
            Context c = AppContextHolder.getInstance().getContext();
            SharedPreferences userType = c.getSharedPreferences("user_type", Context.MODE_PRIVATE);
            FirebaseMessaging.
                    getInstance().
                    subscribeToTopic(AppContextHolder.getInstance().getAppTopic());
            FirebaseMessaging.
                    getInstance().
                    subscribeToTopic("Android");
            FirebaseMessaging.
                    getInstance().
                    subscribeToTopic(locale);

            // The comparison ignores case and the old topic is removed in lower case, so a change
            // only in letter case unsubscribes nothing.
            if (!LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()).toString().equalsIgnoreCase(locale)) {
                FirebaseMessaging.
                        getInstance().
                        unsubscribeFromTopic(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()).toString().toLowerCase());
            }
            FirebaseMessaging.
                    getInstance().
                    subscribeToTopic(role);
            if (!userType.getString("Role", role).equals(role)) {
                FirebaseMessaging.
                        getInstance().
                        unsubscribeFromTopic(userType.getString("Role", role));
            }
            userType.edit().putString("Role", role).apply();
            PackageInfo packageInfo = AppContextHolder.getInstance().getContext().getPackageManager().getPackageInfo(AppContextHolder.getInstance().getContext().getPackageName(), 0);
            String version = packageInfo.versionName;
            FirebaseMessaging.
                    getInstance().
                    subscribeToTopic(version);
            if (!userType.getString("version", version).equals(version)) {
                FirebaseMessaging.
                        getInstance().
                        unsubscribeFromTopic(userType.getString("version", version));
            }
            userType.edit().putString("version", version).apply();
            // The "RND" topic is joined only when the client's base URL matches one of the three
            // listed addresses (ignoring case), and it is left otherwise.
            String baseURL = MainApiClient.getInstance().baseUrl;
            if (baseURL.equalsIgnoreCase("https://rnd.vendor.example/vendor-apigw/api/") ||
                    baseURL.equalsIgnoreCase("http://host01.example:8080/vendor-apigw/api/") ||
                    baseURL.equalsIgnoreCase("http://host02.example:8080/vendor-apigw/api/")) {
                FirebaseMessaging.
                        getInstance().
                        subscribeToTopic("RND");
            } else {
                FirebaseMessaging.
                        getInstance().
                        unsubscribeFromTopic("RND");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as fetchLocales without forcing a refresh, so cached locales are reused.
     */
    public synchronized void syncLocales(final Refreshable callback) {
        fetchLocales(callback, false);
    }

    /**
     * Without forceRefresh, a non-empty cached list in TranslationManager ends the call at once
     * with callback.refresh(). Otherwise any pending request is cancelled and a fresh one started;
     * clone() is needed because a Retrofit Call can be executed only once. synchronized keeps two
     * callers from replacing localesCall at the same time.
     */
    public synchronized void fetchLocales(final Refreshable callback, boolean forceRefresh) {
        if (!forceRefresh &&
                TranslationManager.getInstance().getLocaleInfos() != null &&
                !TranslationManager.getInstance().getLocaleInfos().isEmpty()) {

            if (callback != null) {
                callback.refresh();
            }
            return;
        }

        if (localesCall != null) {
            localesCall.cancel();
        }

        localesCall = MainApiClient.getInstance().getLocalizationService().getSupportedLocales().clone();
        CallEnqueuer.enqueue(localesCall, new Callback<LocalesListResponse>() {
            @Override
            public void onResponse(Call<LocalesListResponse> call, Response<LocalesListResponse> response) {
                // Cancelled or unsuccessful responses return without calling the callback, while
                // onFailure calls it unless cancelled; an empty locale list also leaves the
                // callback uncalled and the stored locales unchanged.
                if (!response.isSuccessful() || call.isCanceled()) {
                    return;
                }

                if (response.body() != null &&
                        response.body().getLocales() != null &&
                        response.body().getLocales().size() > 0) {

                    // The full LocaleInfoResponse list goes to TranslationManager, while only the
                    // codes are saved to SharedPreferences.
                    TranslationManager.getInstance().setLocaleInfos(response.body().getLocales());

                    List<String> localesCodes = new ArrayList<>();
                    for (LocaleInfoResponse localeInfo : response.body().getLocales()) {
                        localesCodes.add(localeInfo.getCode());
                    }

                    storeLocalesFor(UserDataSync.this, localesCodes);

                    if (callback != null) {
                        callback.refresh();
                    }
                }
            }

            @Override
            public void onFailure(Call<LocalesListResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }

                t.printStackTrace();

                if (callback != null) {
                    callback.refresh();
                }
            }
        });
    }

    /**
     * Posts a Notice on the EventBus for every outcome except a successful response with no
     * translations: Notice(localeCode, false) for an HTTP error, Notice(localeCode) after saving
     * the translations, and Notice(false) for a network failure or a null localeCode, which is
     * also logged.
     */
    public void syncTranslations(final String localeCode) {

        if (localeCode != null) {
            CallEnqueuer.enqueue(MainApiClient.getInstance().getLocalizationService().getTranslation(localeCode), new Callback<TranslationResponse>() {
                @Override
                public void onResponse(Call<TranslationResponse> call, Response<TranslationResponse> response) {
                    if (!response.isSuccessful()) {
                        EventBus.getDefault().post(new Notice(localeCode, false));
                        return;
                    }

                    if (response.body().getTranslations() != null &&
                            response.body().getTranslations().size() > 0) {
                        TranslationManager.getInstance().saveTranslations(response.body().getTranslations());
                        EventBus.getDefault().post(new Notice(localeCode));
                    }
                }

                @Override
                public void onFailure(Call<TranslationResponse> call, Throwable t) {
                    t.printStackTrace();
                    EventBus.getDefault().post(new Notice(false));
                }
            });
        } else {
            FileLogger.logErrorAndCrashlytics("syncTranslation failure, localeCode is null");
            EventBus.getDefault().post(new Notice(false));
        }
    }

    /**
     * Registers this instance on the EventBus first so onEvent can react to User events while the
     * request runs; it is unregistered after the body is posted, and on failure. An unsuccessful
     * response, a null body or an empty locale stops processing before anything is saved.
     */
    public void syncUserDetails() {
        registerEventBus();
        final Call<UserResponse> userDetailsCall = MainApiClient.getInstance().getUserOperationsService().getUserDetails();
        CallEnqueuer.enqueue(userDetailsCall, new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                UserResponse userResponse = response.body();

                if (userResponse == null || TextUtils.isEmpty(userResponse.locale)) {
                    return;
                }
                saveUserDetails(userResponse);
                // The locale is saved after topics are registered, so the previous locale topic can
                // be dropped, and before the background locale change reads it.
                registerFirebaseTopics(userResponse.getLocale(), LocaleProvider.getInstance().getRole(AppContextHolder.getInstance().getContext()));
                LocaleProvider.getInstance().saveLocale(AppContextHolder.getInstance().getContext(), userResponse.locale);
                // Custom dimension 1 carries the same Owner/Vendor/Installer rule as
                // saveUserDetails.
                AnalyticsProvider.getInstance().getTracker().send(
                        new HitBuilders.EventBuilder(
                                "Site List",
                                "Refresh")
                                .setCustomDimension(
                                        1,
                                        userResponse.getAccount() != null ? userResponse.getAccount().getAccountId() == 32 ? "Vendor" : "Installer" : "Owner")
                                .build());
                // changeLocale runs on a separate thread, so the EventBus post and the listener
                // call below do not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TranslationManager.getInstance().changeLocale(AppContextHolder.getInstance().getContext(), userResponse.getLocale());
                    }
                }).start();
                EventBus.getDefault().post(response.body());
                unregisterEventBus();
                if (listener != null) {
                    listener.onUserReady();
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                t.printStackTrace();
                unregisterEventBus();
            }
        });
    }

    /**
     * EventBus handler that loads translations for the user's locale through syncTranslations.
     */
    public void onEvent(User userResponse) {
        syncTranslations(userResponse.getLocale());
    }

    /**
     * Static helpers that reach the private methods of a given instance; storeLocalesFor takes a
     * raw List, so element types are not checked.
     */
    static void storeLocalesFor(UserDataSync target, List localesCodes) {
        target.saveSupportedLocales(localesCodes);
    }


    static void unregisterEventBusFor(UserDataSync target) {
        target.unregisterEventBus();
    }

    /**
     * Callbacks for user syncing: onUserReady after syncUserDetails has processed the user,
     * onLocalesReady when saveUserDetailsWithCallback saves a limited or pending-approval role.
     */
    public interface UserSyncListener {
        void onUserReady();

        void onLocalesReady();
    }
}
