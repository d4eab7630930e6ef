/*
 * Checks the battery rows of a site's Storage tab. storagePage opens the site anew from the site
 * list on each call and waits until both battery rows are shown, so the second call sees the state
 * after the server has been told that one battery stopped communicating. The warning and the since
 * label are compared with translated strings, and tapping that battery's row must start
 * BatteryActivity with that battery's details.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evnelio.homeautomation.activities.BatteryActivity;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.dashboard.charts3.TranslationManager;
import app.selrero.StorageFragment;
import jobs.site.SiteSession;
import server.StandInServer;

/**
 * The battery rows of a site's Storage tab, opened from the site list. (In a class of its own: answers still on their
 * way to the site's screens reach the next test of the same process.)
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryRowsTest {

    @After
    public void tearDown() {
        SiteSession.systemClock();
    }

    /**
     * Mesa Vista Ranch (2004) has two batteries on one inverter: its Storage page lists both, each without the
     * no-communication warning while it communicates; once one stops, its row shows the warning with the time it
     * was last heard; a row opens its battery's info.
     */
    @Test
    public void onlyABatteryThatStoppedCommunicatingWarnsAndARowOpensItsInfo() throws Exception {
        SiteSession.logIn(SiteSession.ANNA, SiteSession.ANNA_PASSWORD);
        List<String> shown = Home.texts(storagePage().getView());
        // The list of texts is the failure message, so a failing run shows everything the page
        // displayed.
        assertFalse(shown.toString(), shown.contains(noCommunication()));

        // The site is identified by its id, the battery by its name; only this battery is changed.
        StandInServer.stopCommunicating(2004L, "Stable Battery");
        StorageFragment storage = storagePage();
        List<String> stable = Home.texts(Home.row(storage.getView(), "Stable Battery"));
        // A row that warns shows exactly four texts: the warning second and the since label third,
        // while the other two are not checked here.
        assertEquals(stable.toString(), 4, stable.size());
        assertEquals(noCommunication(), stable.get(1));
        assertEquals(TranslationManager.getInstance().translate("API_StorEdge_Since__MAX_10"), stable.get(2));
        // The warning belongs to one battery only; the other row on the same inverter stays
        // without it.
        assertFalse(Home.texts(Home.row(storage.getView(), "Ranch Battery")).contains(noCommunication()));

        // The tap goes to the row's entity_item_container view; the intent it starts must name
        // BatteryActivity before the screen is built from it.
        Home.row(storage.getView(), "Stable Battery").findViewById(R.id.entity_item_container).performClick();
        Intent started = shadowOf(storage.getActivity()).getNextStartedActivity();
        assertEquals(BatteryActivity.class.getName(), started.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(BatteryActivity.class, started).setup().get();
        assertEquals("Stable Battery", ((TextView) info.findViewById(R.id.batteryName)).getText().toString());
        assertEquals("BT4A21-0187E5", ((TextView) info.findViewById(R.id.batterySerialNumber)).getText().toString());
        assertEquals("Evnelio", ((TextView) info.findViewById(R.id.batteryManufacturer)).getText().toString());
        assertEquals("Home Battery 10", ((TextView) info.findViewById(R.id.batteryModel)).getText().toString());
        assertEquals("10.0", ((TextView) info.findViewById(R.id.batteryCapacity)).getText().toString());
    }

    private static String noCommunication() {
        // The text is looked up by key at run time, so the assertions follow the current
        // translation.
        return TranslationManager.getInstance().translate("API_SelreRo_Subtitle_No_Communication__MAX_50");
    }

    /** Mesa Vista Ranch opened from the site list, its Storage tab once it lists both batteries. */
    private static StorageFragment storagePage() throws Exception {
        SiteDetailActivity site = SiteSession.openSite(SiteSession.site("Mesa Vista Ranch"));
        StorageFragment storage = SiteSession.tab(site, StorageFragment.class);
        // Both rows must be present before returning; on timeout the assertion's message lists
        // every text on the page.
        boolean listed = Home.waitFor(() -> Home.row(storage.getView(), "Ranch Battery") != null
                && Home.row(storage.getView(), "Stable Battery") != null);
        assertTrue(Home.texts(storage.getView()).toString(), listed);
        return storage;
    }
}
