/*
 * Logs in with the Await helper, opens About from the site list's menu, and compares the version
 * text on screen with the version the package manager reports. No version number is written into
 * the test.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evnelio.monitor.ui.AboutActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About from the site list menu: shows the app's version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Intent intent = Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();
        // The menu click starts About through the application, so Await.started can find its
        // intent among the started activities.
        shadowOf(list).clickMenuItem(R.id.menu_about);
        Intent aboutIntent = Await.started(AboutActivity.class);
        assertNotNull(aboutIntent);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();

        // Reads the version from the installed package info, the same source the screen is
        // expected to show.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // A null version would make the comparison below meaningless, so it fails here with its
        // own message.
        assertNotNull("the app declares a version", version);
        TextView shown = about.findViewById(R.id.about_version_name);
        assertEquals(version, shown.getText().toString());
        assertTrue(shown.isShown());
    }
}
