/*
 * Tests the storage page of Home.BERG: the battery name and renaming it, rejecting an empty name,
 * a 24-hour backup reserve with its "returns to" line, and the charging display. Screens started
 * from the page run through Home.runStarted, and server state is read back as JSON through
 * storageJson for substring checks. storagePage, backupReserveRow, saveFor24Hours and storageJson
 * are shared with StorageGapsTest. The row helpers wait for the page to finish loading first,
 * because clicks made before then have no listener to reach.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import api.HomeAutomationApiClient;
import app.dashboard.charts3.TranslationManager;
import app.selrero.StorageFragment;
import server.StandInServer;

/** The storage page shows the site's battery; EditBatteryNameActivity renames it; BackupReserveActivity sets the reserve. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void storageShowsTheBatteryAndRenamesIt() throws Exception {
        StorageFragment storage = storagePage();
        TextView name = storage.getView().findViewById(R.id.batteryNameText);
        // Waits for both visibility and the exact name. The failure message dumps the page's texts
        // for diagnosis.
        boolean ok = Home.waitFor(() -> name.isShown() && "Garage Battery".contentEquals(name.getText()));
        assertTrue(Home.texts(storage.getView()) + " / " + name.getText() + " shown " + name.isShown(), ok);
        Home.showsWords(storage.getView());

        storage.getView().findViewById(R.id.batteryNameRow).performClick();
        Home.runStarted(storage, edit -> {
            ((EditText) edit.findViewById(R.id.batteryNameInput)).setText("Shed Battery");
            edit.findViewById(R.id.toolbarActionText).performClick();
            // The screen closes once the server has stored the name.
            assertTrue(Home.waitFor(edit::isFinishing));
        });

        // The same TextView, read after the edit screen returned, shows the new name without
        // another lookup.
        assertEquals("Shed Battery", name.getText().toString());
        assertTrue("the server has the new name", Home.waitFor(() -> storageJson().contains("Shed Battery")));
    }

    @Test
    public void emptyBatteryNameIsNotSaved() throws Exception {
        StorageFragment storage = storagePage();
        TextView name = storage.getView().findViewById(R.id.batteryNameText);
        assertTrue(Home.waitFor(() -> name.isShown() && name.getText().length() > 0));
        String before = name.getText().toString();

        storage.getView().findViewById(R.id.batteryNameRow).performClick();
        Activity edit = Home.runStarted(storage, screen -> {
            ((EditText) screen.findViewById(R.id.batteryNameInput)).setText("");
            screen.findViewById(R.id.toolbarActionText).performClick();
        });

        assertFalse(edit.isFinishing());
        assertEquals(before, name.getText().toString());
        assertTrue(storageJson().contains(before));
    }

    /** After a reserve raised for 24 hours the page names the previous reserve and when it returns; with none pending the line is hidden. */
    @Test
    public void backupReserveFor24Hours() throws Exception {
        StorageFragment storage = storagePage();
        View row = backupReserveRow(storage);
        TextView reset = storage.getView().findViewById(R.id.resetSettingText);
        assertFalse("no pending change", reset.isShown());
        // before and after bound when the save happened, so the expected return time can be
        // matched to the minute.
        long before = System.currentTimeMillis();
        row.performClick();
        Home.runStarted(storage, reserve -> {
            Home.showsWords(reserve.getWindow().getDecorView());
            ((SeekBar) reserve.findViewById(R.id.seekBar)).setProgress(40);
            saveFor24Hours(reserve);
        });
        long after = System.currentTimeMillis();

        assertTrue("the server has the reserve", Home.waitFor(() -> storageJson().contains("\"userBackupReserveValue\":40")));
        // The pattern follows the device's 24-hour setting in Locale.US, matching the two forms
        // the page can show.
        SimpleDateFormat format = new SimpleDateFormat(DateFormat.is24HourFormat(storage.getContext())
                ? "EEEE, MMM dd, HH:mm, yyyy" : "EEEE, MMM dd, hh:mm a, yyyy", Locale.US);
        List<String> returns = new ArrayList<>();
        // One candidate is made for each minute from before up to one minute after after, each 24
        // h later. For example, with before at 0 s and after at 70 s, t takes 0, 60 and 120 s,
        // which covers every minute the text could name.
        for (long t = before; t < after + 60_000; t += 60_000) {
            // 15% is the reserve the battery had before the change.
            returns.add("Returns to 15% on " + format.format(new Date(t + 24 * 3_600_000L)));
        }
        boolean shown = Home.waitFor(() -> reset.isShown() && returns.contains(reset.getText().toString()));
        assertTrue(reset.getText() + " in " + returns, shown);
    }

    /** A battery charging at 50 % or more (Berg Residence on a June morning) shows its level and its charging state. */
    @Test
    public void chargingBatteryShowsItsLevel() throws Exception {
        Home.logIn();
        // Fixing StandInServer's clock makes the battery's state the same on every run. Passing
        // null afterwards hands the server back its own clock.
        StandInServer.setClock(Clock.fixed(Instant.parse("2026-06-15T07:00:00Z"), ZoneOffset.UTC));
        StorageFragment storage = Home.page(Home.openSmartHome(Home.BERG), StorageFragment.class);
        TextView percent = storage.getView().findViewById(R.id.percentText);
        TextView status = storage.getView().findViewById(R.id.powerStatusText);
        // Waiting for the digits-and-% form ensures a real value has loaded before it is parsed.
        assertTrue(Home.waitFor(() -> percent.getText().toString().matches("\\d+%") && status.isShown()));
        assertTrue(percent.getText().toString(), Integer.parseInt(percent.getText().toString().replace("%", "")) >= 50);
        assertEquals(TranslationManager.getInstance().translate("API_StorEdge_Charging__MAX_20"), status.getText().toString());
        StandInServer.setClock(null);
    }

    /**
     * The backup-reserve row once the page has loaded: until then the loading view covers the page
     * and the row has no listener yet (bindViews sets it).
     */
    static View backupReserveRow(StorageFragment storage) throws InterruptedException {
        View row = storage.getView().findViewById(R.id.backupReserveRow);
        View loading = storage.getView().findViewById(R.id.loadingView);
        // The row is usable only once the loading view is gone and the row is both shown and
        // enabled.
        assertTrue(Home.waitFor(() -> loading.getVisibility() == View.GONE && row.isShown() && row.isEnabled()));
        return row;
    }

    /** On the backup-reserve screen: picks 24 hours as the duration, saves, and waits until the screen closes. */
    static void saveFor24Hours(Activity reserve) throws Exception {
        // Opens the duration picker, selects 24 hours and saves it before the reserve itself is
        // saved.
        reserve.findViewById(R.id.durationLayout).performClick();
        Home.runStarted(reserve, duration -> {
            Home.showsWords(duration.getWindow().getDecorView());
            duration.findViewById(R.id.option24Hours).performClick();
            duration.findViewById(R.id.durationToolbarSave).performClick();
        });
        // headerRightButton sends the reserve to the server.
        reserve.findViewById(R.id.headerRightButton).performClick();
        // The screen closes 5 s after the server accepted the reserve.
        assertTrue(Home.waitFor(() -> {
            // Each poll moves the main looper on by 1 s, so the 5 s close delay passes after about
            // five polls instead of waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return reserve.isFinishing();
        }));
    }

    /** Logs in and opens the storage page of Berg Residence's smart-home tab. */
    static StorageFragment storagePage() throws Exception {
        Home.logIn();
        return Home.page(Home.openSmartHome(Home.BERG), StorageFragment.class);
    }

    /** Site 2001's storage as the app's own storage call returns it, as JSON. */
    static String storageJson() {
        try {
            // execute() runs the call synchronously, and Gson turns the body into JSON so callers
            // can match fields such as "\"userBackupReserveValue\":40".
            return new Gson().toJson(HomeAutomationApiClient.getInstance3().getApiService().getStorage(Home.BERG).execute().body());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
