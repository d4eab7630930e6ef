package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnelio.homeautomation.activities.BatteryActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.charts3.TranslationManager;
import app.selrero.StorageFragment;

/**
 * Issue 11 gaps: a backup reserve below the battery's minimum, and a battery row opening its info.
 * (The weather-guard toggle rows are the com.evnelio.homeowner package's only; its push dialog: WeatherGuardTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StorageGapsTest {

    /** Site 2001's battery: minimum 10 %, reserve 15 %. */
    @Test
    public void reserveBelowTheMinimumShowsTheMinimumAndIsNotSent() throws Exception {
        StorageFragment storage = StorageTest.storagePage();
        StorageTest.backupReserveRow(storage).performClick();
        Home.runStarted(storage, reserve -> {
            SeekBar bar = reserve.findViewById(R.id.seekBar);
            bar.setProgress(5);
            assertEquals(10, bar.getProgress());
            assertEquals("10%", ((TextView) reserve.findViewById(R.id.percentage)).getText().toString());
            TextView minimum = reserve.findViewById(R.id.minimumText);
            assertTrue(minimum.isShown());
            assertEquals(TranslationManager.getInstance().getFormattedString("API_StorEdge_Backup_Reserve_Minimum_Value__MAX_50", "10"),
                    minimum.getText().toString());

            StorageTest.saveFor24Hours(reserve);
        });

        String json = StorageTest.storageJson();
        assertTrue(json, json.contains("\"userBackupReserveValue\":10"));
    }

    /** Mesa Vista Ranch (2004) has two batteries on one inverter: the storage page lists both, and a row opens its battery's info. */
    @Test
    public void batteryOpensItsInfo() throws Exception {
        Home.logIn();
        StorageFragment storage = Home.page(Home.openSmartHome(2004L), StorageFragment.class);
        boolean listed = Home.waitFor(() -> Home.row(storage.getView(), "Ranch Battery") != null
                && Home.row(storage.getView(), "Stable Battery") != null);
        assertTrue(Home.texts(storage.getView()).toString(), listed);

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
}
