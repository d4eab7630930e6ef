/*
 * One eagerly built instance holds the application context, the app tag and the registered API
 * classes, while static flags hold build-time switches. The Application calls init and setTag
 * early, and the name-derived getters (service, topic) and the locale getters depend on them:
 * before setTag the names are all the empty string, and getLocaleName needs the context. Supported
 * locales come from UserDataSync, with null turned into an empty list.
 */
package core;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.UserDataSync;

/**
 * Process-wide holder of the application context and of the running app's name (the tag the
 * Application sets, e.g. "MonitoringApplication"). The Application fills it in onCreate, before
 * anything reads the context.
 */
public class AppContextHolder {

    private static final AppContextHolder instance = new AppContextHolder();

    /** Debug switches of the API layer (mock responses, NorvoMex); off in this build. */
    private static boolean mockEnabled = false;
    private static boolean norvoMexEnabled = false;

    /** Remaining times are shown translated ("On for ..."), not as the short "1h 5m" form. */
    private static boolean hoursAndMinutesFormat = false;

    private Context context;
    /**
     * Empty until setTag, so getServiceName and getAppTopic return "" before then.
     */
    private String appName = "";
    /**
     * setClasses stores the caller's list itself, so later changes to that list show here.
     */
    private List<Class> classes = new ArrayList<>();

    private AppContextHolder() {
    }

    public static AppContextHolder getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.context = application;
    }

    public Context getContext() {
        return context;
    }

    public void setTag(String tag) {
        this.appName = tag;
    }

    public String getAppName() {
        return appName;
    }

    public String getApplicationName() {
        return appName;
    }

    /** The API interface classes the Application registers. */
    public void setClasses(List<Class> classes) {
        this.classes = classes;
    }

    /**
     * The service the user must hold (UserResponse.services) to use this app: the tag without its
     * "Application" suffix, e.g. "Monitoring" (the same names as the per-app global properties).
     */
    public String getServiceName() {
        // For "MonitoringApplication" (21 chars) the 11-char suffix is cut, keeping the first 10;
        // a tag without the suffix is returned unchanged.
        return appName.endsWith("Application") ? appName.substring(0, appName.length() - "Application".length()) : appName;
    }

    public String getAppService() {
        return getServiceName();
    }

    /** The push topic every installation of this app subscribes to. */
    public String getAppTopic() {
        return getServiceName();
    }

    /** The locale the user chose, as a locale code such as "en_US". */
    public String getLocaleName() {
        return LocaleProvider.getInstance().getLocale(context).toString();
    }

    /** Locale codes the server supports (saved by the last locale sync); empty before the first sync. */
    public List<String> getSupportedLocales() {
        List<String> locales = UserDataSync.getInstance().getSupportedLocales2();
        // A new empty list each time the sync has saved nothing, so callers never get null.
        return locales != null ? locales : new ArrayList<String>();
    }

    public static boolean isMockEnabled() {
        return mockEnabled;
    }

    public static boolean isNorvoMexEnabled() {
        return norvoMexEnabled;
    }

    public static boolean isShortTimeFormat() {
        return hoursAndMinutesFormat;
    }

    public static boolean isHoursAndMinutesFormat() {
        return hoursAndMinutesFormat;
    }
}
