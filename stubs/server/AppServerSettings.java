/*
 * Stand-in for the vendor's servers, which can't be had: points the app at the in-process
 * stand-in server through the app's own setting, LoginActivity's environment preferences (the
 * same ones its hidden environment picker and custom-URL dialogs write).
 */
package server;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnelio.common.ui.activities.LoginActivity;

/** Writes the stand-in server's URLs into the app's server settings. */
public final class AppServerSettings {

    private AppServerSettings() {
    }

    /** Starts the server if needed and points the app at it; returns the main API URL. */
    public static String pointAppAtStandIn(Context context) {
        StandInServer.start();
        pointAppAt(context, StandInServer.mainApiUrl(), StandInServer.servicesUrl(), StandInServer.homeAutomationUrl());
        return StandInServer.mainApiUrl();
    }

    /**
     * Writes, in the preferences file named after LoginActivity (which is also the file of
     * LoginActivity.getPreferences):
     * the monitoring environment key (main API URL, restored by LoginActivity.onCreate), the HA
     * environment key (home-automation URL) and "services_server_url" (read by ServicesApiClient).
     * The first two are also LoginActivity's apiUrlKey/haUrlKey, which the clients' initBaseUrl
     * read and MonitorApplication clears on each start.
     */
    public static void pointAppAt(Context context, String mainApiUrl, String servicesUrl, String homeAutomationUrl) {
        SharedPreferences prefs = context.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        putIfKey(editor, LoginActivity.MONITORING_ENVIRONMENT_KEY, mainApiUrl);
        putIfKey(editor, LoginActivity.HA_ENVIRONMENT_KEY, homeAutomationUrl);
        editor.putString("services_server_url", servicesUrl);
        editor.commit();
    }

    private static void putIfKey(SharedPreferences.Editor editor, String key, String value) {
        if (key != null && !key.isEmpty()) {
            editor.putString(key, value);
        }
    }
}
