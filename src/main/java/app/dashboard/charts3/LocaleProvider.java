/*
 * Persisted values live in one private SharedPreferences file. It is read again through the given
 * context on every call, so nothing is cached and every context of the app sees the same values.
 * The many getters and setters with similar meanings are aliases for a single key each (units,
 * role, e-mail, demo flag). Only viewOnlyMode, viewOnlyLocale and awaitingRetry are kept in memory
 * on the singleton, and they are lost when the process ends.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The signed-in user's settings kept on the device: the chosen locale, the unit system
 * ("Metrics" or "Imperial"), the role ("Owner", "Installer", "Vendor"...), e-mail and name, and
 * whether the session is a demo. The view-only mode of the login screen is kept in memory.
 */
public class LocaleProvider {

    /**
     * Renaming this file name or any key below loses the values already saved on devices.
     */
    private static final String PREFS = "locale_provider";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_SYSTEM_UNITS = "system_units";
    private static final String KEY_ROLE = "role";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_NAME = "user_full_name";
    private static final String KEY_DEMO = "demo_mode";
    private static final String KEY_ACCESS_GRANTED = "access_granted";

    /**
     * Made on the first getInstance call; the in-memory flags belong to this one instance.
     */
    private static LocaleProvider instance;

    private boolean viewOnlyMode;
    private String viewOnlyLocale;
    private boolean awaitingRetry;

    public static synchronized LocaleProvider getInstance() {
        if (instance == null) {
            instance = new LocaleProvider();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ----- locale

    /** The saved locale code (e.g. "en_US"), or null when none was saved yet. */
    public String getSavedLocale(Context context) {
        return prefs(context).getString(KEY_LOCALE, null);
    }

    public void saveLocale(Context context, String locale) {
        // commit writes synchronously on the calling thread and returns only once the value is
        // stored, so a read right after it sees the value.
        prefs(context).edit().putString(KEY_LOCALE, locale).commit();
    }

    public void setLocale(Context context, String locale) {
        saveLocale(context, locale);
    }

    /** The saved locale ("en_US" gives language en, country US), else the device's. */
    public Locale getLocale(Context context) {
        String code = getSavedLocale(context);
        // A null or empty code both fall back to the device default.
        if (TextUtils.isEmpty(code)) {
            return Locale.getDefault();
        }
        // The limit of 3 keeps everything after the second underscore as the variant, so
        // "de_DE_x_y" gives language de, country DE and variant "x_y".
        String[] parts = code.split("_", 3);
        // A code with no underscore, such as "fr", gives a language-only locale.
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }

    /** No locale limits what this app offers. */
    public boolean isRestrictedLocale(Context context) {
        return false;
    }

    public boolean isViewOnlyMode() {
        return viewOnlyMode;
    }

    /**
     * Not persisted; it starts as false in every new process.
     */
    public void setViewOnlyMode(boolean viewOnlyMode) {
        this.viewOnlyMode = viewOnlyMode;
    }

    public String getViewOnlyLocale() {
        return viewOnlyLocale;
    }

    public void setViewOnlyLocale(String viewOnlyLocale) {
        this.viewOnlyLocale = viewOnlyLocale;
    }

    /** Set while a login waits for translations to be fetched again. */
    public boolean isAwaitingRetry() {
        return awaitingRetry;
    }

    public void setAwaitingRetry(boolean awaitingRetry) {
        this.awaitingRetry = awaitingRetry;
    }

    // ----- units

    public void saveSystemUnits(Context context, String units) {
        prefs(context).edit().putString(KEY_SYSTEM_UNITS, units).commit();
    }

    /**
     * Alias that writes the same key as saveSystemUnits.
     */
    public void saveMetrics(Context context, String metrics) {
        saveSystemUnits(context, metrics);
    }

    /** "Metrics" or "Imperial"; metric until the user's units are known. */
    public String getSystemUnits(Context context) {
        // Any stored string other than "Imperial" still gives Celsius in getTemperatureUnit.
        return prefs(context).getString(KEY_SYSTEM_UNITS, "Metrics");
    }

    public String getMeasurementUnits(Context context) {
        return getSystemUnits(context);
    }

    public String getMeasurementSystem(Context context) {
        return getSystemUnits(context);
    }

    public String getUnitSystem(Context context) {
        return getSystemUnits(context);
    }

    /** "F" for imperial units, else "C" (shown after the degree sign). */
    public String getTemperatureUnit(Context context) {
        // An exact, case-sensitive match, so "imperial" gives "C".
        return "Imperial".equals(getSystemUnits(context)) ? "F" : "C";
    }

    public String getTemperatureUnitLabel(Context context) {
        // Prefixes the degree sign, giving for example "°F".
        return "\u00B0" + getTemperatureUnit(context);
    }

    // ----- user

    public void saveRole(Context context, String role) {
        prefs(context).edit().putString(KEY_ROLE, role).commit();
    }

    public void saveAccountType(Context context, String accountType) {
        saveRole(context, accountType);
    }

    /** The user's role; a user without an account is an "Owner". */
    public String getRole(Context context) {
        // Saving a null role removes the key, so this default applies again.
        return prefs(context).getString(KEY_ROLE, "Owner");
    }

    /**
     * These getters all read the one role key; changing getRole changes all of them.
     */
    public String getUserRole(Context context) {
        return getRole(context);
    }

    public String getUserType(Context context) {
        return getRole(context);
    }

    public String getAccountType(Context context) {
        return getRole(context);
    }

    public String getAccessLevel(Context context) {
        return getRole(context);
    }

    /** Whether an owner was granted the use of this app. */
    public boolean isAccessGranted(Context context) {
        // No setter in this class writes this key; with nothing stored it reads false.
        return prefs(context).getBoolean(KEY_ACCESS_GRANTED, false);
    }

    public void saveUserInfo(Context context, String email, String name) {
        // Both values go in one edit, so they are committed together.
        prefs(context).edit().putString(KEY_EMAIL, email).putString(KEY_NAME, name).commit();
    }

    public void saveUserDetails(Context context, String email, String name) {
        saveUserInfo(context, email, name);
    }

    public String getUserEmail(Context context) {
        // Empty rather than null when unknown, so callers can use the result without a null check.
        return prefs(context).getString(KEY_EMAIL, "");
    }

    public String getSavedEmail(Context context) {
        return getUserEmail(context);
    }

    /** The last user name (e-mail) that logged in, filled into the login form. */
    public String getLastUsername(Context context) {
        return getUserEmail(context);
    }

    public String getUserName(Context context) {
        return prefs(context).getString(KEY_NAME, "");
    }

    /**
     * Returns the saved user name, from the same key as getUserName.
     */
    public String getAppName(Context context) {
        return getUserName(context);
    }

    // ----- demo session

    public void setDemoMode(Context context, boolean demoMode) {
        // This key is read by isDemoMode, isLoggedIn, shouldHideSettings and isRefreshBlocked, so
        // one write changes all four.
        prefs(context).edit().putBoolean(KEY_DEMO, demoMode).commit();
    }

    public void setPendingLogin(Context context, boolean pendingLogin) {
        // Writes the demo flag, the same key that setDemoMode writes.
        setDemoMode(context, pendingLogin);
    }

    public boolean isDemoMode(Context context) {
        return prefs(context).getBoolean(KEY_DEMO, false);
    }

    /** True for a demo session (no push token is kept for it). */
    public boolean isLoggedIn(Context context) {
        return isDemoMode(context);
    }

    /** A demo session has no settings of its own. */
    public boolean shouldHideSettings(Context context) {
        return isDemoMode(context);
    }

    public boolean isSettingsHidden(Context context) {
        return shouldHideSettings(context);
    }

    /** A demo session has no token to refresh. */
    public boolean isRefreshBlocked(Context context) {
        return isDemoMode(context);
    }
}
