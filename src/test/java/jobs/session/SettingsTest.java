/*
 * Tests the settings screen's units toggle against the server; openSettings is shared with other
 * tests that need this screen. openSettings logs in, opens the site list, taps its Settings menu
 * item and builds SettingsActivity from the intent Robolectric recorded. units() reads the system
 * units held by LocaleProvider, and the test polls it after each toggle until the saved value
 * changes.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextSwitcher;

import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.SettingsActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.charts3.LocaleProvider;

/** Settings: the units toggle is saved at the server (PUT user/updateSI) and the result goes back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads the units through the application instance, so it reflects what the app stored rather
     * than what the switcher displays.
     */
    private static String units() {
        return LocaleProvider.getInstance().getSystemUnits(MonitorApplication.getInstance());
    }

    /** Logs in as anna; the site list's Settings menu item opens SettingsActivity. */
    public static SettingsActivity openSettings() throws Exception {
        Intent intent = Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        Intent settingsIntent = Await.started(SettingsActivity.class);
        assertNotNull(settingsIntent);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        return settings;
    }

    @Test
    public void unitsToggleIsSavedAndReported() throws Exception {
        SettingsActivity settings = openSettings();
        // The fixture user starts in metric units. The test relies on that and switches back
        // before it ends, so later tests see the same starting state.
        assertEquals("Metrics", units());

        TextSwitcher switcher = settings.findViewById(R.id.text_switcher);
        switcher.performClick();
        Await.until("imperial saved", () -> "Imperial".equals(units()));

        // back to metric (the server keeps the user's units for the other tests)
        switcher.performClick();
        Await.until("metric saved", () -> "Metrics".equals(units()));

        // The back press finishes the screen; after a toggle its result must be RESULT_OK with
        // settingsChanged set.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("settingsChanged", false));
    }
}
