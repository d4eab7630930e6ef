/*
 * Robolectric tests that drive three EV flows against the StandInServer: adding a catalogue car
 * from CarsActivity, exporting the charging history to CSV, and downloading an expense report PDF.
 * Each screen is reached by clicking the app's own controls, then building the next Activity from
 * the Intent its shadow recorded, so it gets the extras the app sends. Both history tests open the
 * page through openHistory. They restart the server from its seed and fix its clock before opening
 * it, so the seeded sessions land on known days. Changes that happen later are awaited with
 * Home.waitFor and Home.settle.
 */
package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.evnelio.common.views.FloatingLabelInSpinner;
import com.evnelio.homeautomation.activities.CarsActivity;
import com.evnelio.homeautomation.activities.EVChargingHistoryActivity;
import com.evnelio.homeautomation.activities.ExpenseReportSettingsActivity;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.solaregde.apps.monitoring.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.HomeAutomationApiClient;
import app.fenmezo.ChargingHistoryExporter;
import app.selrero.SelreRoFragment;
import server.StandInServer;

/**
 * Gaps: a catalogue car added from CarsActivity, the charging history exported to CSV, and an expense
 * report downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class EvGapsTest {

    @Test
    public void addCatalogueCar() throws Exception {
        Activity cars = CarsTest.openCars();
        // Waiting for the existing "Family Car" row shows the list has loaded before the new car
        // is added.
        assertTrue(Home.waitFor(() -> Home.texts(cars.getWindow().getDecorView()).contains("Family Car")));

        cars.findViewById(R.id.add_appliance_bt).performClick();
        // The add button starts the car selection screen, which the block drives as select.
        Home.runStarted(cars, select -> {
            // Year, manufacturer and model are picked in this order. pick waits for each value to
            // appear among its spinner's items, so a list that fills only after an earlier choice
            // can still be matched.
            pick(select, R.id.year_spinner, "2024");
            pick(select, R.id.manufacturer_spinner, "Aurora");
            pick(select, R.id.model_spinner, "GT");
            ((android.widget.EditText) select.findViewById(R.id.alias_input)).setText("Weekend GT");
            select.findViewById(R.id.done_button).performClick();
            // Done counts as saved only once it finishes the selection screen.
            assertTrue("not saved", Home.waitFor(select::isFinishing));
        });

        boolean listed = Home.waitFor(() -> Home.row(cars.getWindow().getDecorView(), "Weekend GT") != null);
        assertTrue(Home.texts(cars.getWindow().getDecorView()).toString(), listed);
        // Besides the list row, the server's appliance list for Home.BERG must hold the alias,
        // fetched with a blocking execute.
        assertTrue("not on the server", HomeAutomationApiClient.getInstance3().getApiService().getSiteAppliances(Home.BERG)
                .execute().body().getAppliances().stream().anyMatch(a -> "Weekend GT".equals(a.getAlias())));
    }

    /** Picks the spinner row with the given text, as a tap in its drop-down does. */
    private static void pick(Activity screen, int id, String text) throws InterruptedException {
        FloatingLabelInSpinner field = screen.findViewById(id);
        // Holds the found index, since the lambda cannot assign a local; it stays -1 until a match
        // is seen.
        int[] at = {-1};
        assertTrue("no " + text, Home.waitFor(() -> {
            for (View v : Home.all(field)) {
                if (v instanceof Spinner && ((Spinner) v).getAdapter() != null) {
                    for (int i = 0; i < ((Spinner) v).getAdapter().getCount(); i++) {
                        // Items are compared by their string form, so non-String adapter items
                        // also match; the first equal item wins.
                        if (text.equals(String.valueOf(((Spinner) v).getAdapter().getItem(i)))) {
                            at[0] = i;
                            return true;
                        }
                    }
                }
            }
            return false;
        }));
        // The index found in the inner Spinner's adapter is applied to the wrapper field, and
        // settle lets its selection listeners run.
        field.setSelection(at[0]);
        Home.settle();
    }

    /** EVChargingHistoryActivity as the EV charger tab's charging-history row opens it (storage permissions granted). */
    static Activity openHistory() throws Exception {
        Home.logIn();
        SelreRoFragment charger = Home.chargerTab();
        charger.getView().findViewById(R.id.chargingHistoryContainer).performClick();
        // Robolectric records the started Intent rather than opening the screen, so the history
        // Activity is built from that same Intent.
        Intent started = shadowOf(charger.getActivity()).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(EVChargingHistoryActivity.class, started).setup().get();
        // Storage permissions are granted on the application so the export can write its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return history;
    }

    @Test
    public void chargingHistoryExportWritesTheSessions() throws Exception {
        // Mid-month and from the seed, so the seed's sessions (1 and 3 days before the server's "now") fall in the
        // month the page opens on.
        StandInServer.stop();
        StandInServer.start();
        // The clock is fixed at noon UTC on the 15th of this month. For a run on the 3rd, sessions
        // 1 and 3 days back would fall last month; from the 15th they fall on the 14th and 12th.
        StandInServer.setClock(Clock.fixed(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(15).atTime(12, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC));
        Activity history = openHistory();
        // The export waits until one of the two seeded session times is on screen.
        assertTrue(Home.waitFor(() -> Home.texts(history.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith("18:40") || t.endsWith("11:15"))));

        File csv = new File(ChargingHistoryExporter.getExportFile(history));
        // Deleting any earlier file means an existing file afterwards was written by this export.
        csv.delete();
        shadowOf(history).clickMenuItem(R.id.action_export);

        assertTrue("no CSV written", csv.exists());
        List<String> lines = Files.readAllLines(csv.toPath());
        // Three lines are expected, two of which must carry the session times checked below.
        assertTrue(lines.toString(), lines.size() == 3);
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("18:40")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("11:15")));
    }

    /**
     * The year page's expense report, for the days chosen in its pickers (3 days ago to yesterday), is generated
     * by the server from the seed's billed session (yesterday, 16.8 kWh on "Company Car"; the other session has
     * no billing account) and lands in the app's Downloads folder.
     */
    @Test
    public void expenseReportForTheRangeDownloads() throws Exception {
        // From the seed, so the sessions are placed by this test's clock and not by an earlier test's.
        StandInServer.stop();
        StandInServer.start();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Noon today UTC places the seeded sessions on the days named in this test's doc comment.
        StandInServer.setClock(Clock.fixed(today.atTime(12, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC));
        Activity history = openHistory();
        ViewPager2 pages = history.findViewById(R.id.view_pager);
        // The tabs are switched only after the pager has pages, and tab 2 is the year page.
        assertTrue(Home.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() > 0));
        ((TabLayout) history.findViewById(R.id.period_tabs)).getTabAt(2).select();
        Home.settle();
        shadowOf(history).clickMenuItem(R.id.action_expense_report);
        // Built from the Intent the expense-report menu item started.
        Activity report = Robolectric.buildActivity(ExpenseReportSettingsActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        // With today as day D, the range is D-3 to D-1, which includes yesterday's billed session.
        pickDay(report, R.id.start_time_layout, today.minusDays(3));
        pickDay(report, R.id.end_time_layout, today.minusDays(1));
        report.findViewById(R.id.generate_button).performClick();

        // The app-specific external Downloads folder is where the report is expected.
        File downloads = report.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File[] pdf = new File[1];
        assertTrue("no report downloaded", Home.waitFor(() -> {
            File[] files = downloads.listFiles((dir, name) -> name.startsWith("expense_report_") && name.endsWith(".pdf"));
            // Exactly one non-empty matching PDF must exist; it is stored in pdf[0] inside the
            // check.
            return files != null && files.length == 1 && (pdf[0] = files[0]).length() > 0;
        }));
        // ISO-8859-1 maps every byte to one char, so the binary PDF reads without decoding errors
        // and its ASCII text can be searched.
        String text = new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("%PDF") && text.contains("Account: Company Car") && text.contains("Total: 16.80 kWh"));
        // LocalDate prints as yyyy-MM-dd, which is the form the report's period line is expected
        // to use.
        assertTrue(text, text.contains("Period: " + today.minusDays(3) + " to " + today.minusDays(1)));
    }

    /** Taps the row, the day in the date picker it opens, and OK. */
    private static void pickDay(Activity screen, int row, LocalDate day) {
        screen.findViewById(row).performClick();
        Home.settle();
        List<Fragment> shown = ((AppCompatActivity) screen).getSupportFragmentManager().getFragments();
        // The date picker opened by the row is taken to be the last fragment the manager lists.
        DatePickerDialog picker = (DatePickerDialog) shown.get(shown.size() - 1);
        // The picker takes months from 0, so March is passed as 2.
        picker.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Home.settle();
    }
}
