/*
 * Opens the backup-reserve screen from the storage page of site 2001 and moves its seek bar below
 * the battery's 10 % minimum. The test expects the bar to hold at 10, the label to read "10%" and
 * the minimum hint to show. After StorageTest.saveFor24Hours it expects the server to store 10 as
 * the reserve.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.charts3.TranslationManager;
import app.selrero.StorageFragment;

/**
 * Gaps: a backup reserve below the battery's minimum.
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
            // Asking for 5 is below the minimum of 10. The bar reads back 10, so the value is
            // raised to the minimum before it is shown.
            bar.setProgress(5);
            assertEquals(10, bar.getProgress());
            assertEquals("10%", ((TextView) reserve.findViewById(R.id.percentage)).getText().toString());
            TextView minimum = reserve.findViewById(R.id.minimumText);
            assertTrue(minimum.isShown());
            // The hint is the translated minimum message filled with "10", so the test passes in
            // any language.
            assertEquals(TranslationManager.getInstance().getFormattedString("API_StorEdge_Backup_Reserve_Minimum_Value__MAX_50", "10"),
                    minimum.getText().toString());

            StorageTest.saveFor24Hours(reserve);
        });

        // Read after the screen closed; 10 is stored rather than the 5 that was asked for.
        String json = StorageTest.storageJson();
        assertTrue(json, json.contains("\"userBackupReserveValue\":10"));
    }
}
