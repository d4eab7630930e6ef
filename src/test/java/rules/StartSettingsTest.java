/*
 * Checks that Application.onCreate removes the main and HA server URLs saved in LoginActivity's
 * preferences file while keeping the services URL; the values are written with commit so they are
 * stored before onCreate runs again on the same application.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.evnelio.common.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each start of the app forgets the server URLs a previous run chose (the login screen chooses again). */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsTest {

    @Test
    public void startClearsTheChosenServerUrls() {
        Application app = RuntimeEnvironment.getApplication();
        // The preferences file is named after LoginActivity's class, where the server URLs are
        // kept.
        SharedPreferences settings = app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
        settings.edit().putString("server_url", "http://127.0.0.1:1/api/")
                .putString("ha_server_url", "http://127.0.0.1:1/ha/")
                .putString("services_server_url", "http://127.0.0.1:1/services/").commit();

        app.onCreate(); // the next start of the process

        assertFalse(settings.contains("server_url"));
        assertFalse(settings.contains("ha_server_url"));
        // The services URL survives with its value unchanged.
        assertEquals("http://127.0.0.1:1/services/", settings.getString("services_server_url", null));
    }
}
