package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.evnelio.common.views.FloatingLabelInSpinner;
import com.evnelio.homeautomation.activities.CarsActivity;
import com.evnelio.homeautomation.activities.EVChargingHistoryActivity;
import com.solaregde.apps.monitoring.R;

import java.io.File;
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
import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;
import app.selrero.SelreRoFragment;
import server.StandInServer;

/**
 * Issue 12 gaps: a catalogue car added from CarsActivity, and the charging history exported to CSV.
 */
@RunWith(RobolectricTestRunner.class)
public class EvGapsTest {

    @Test
    public void addCatalogueCar() throws Exception {
        Home.logIn();
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        LoadControlFragment devices = Home.page(home, LoadControlFragment.class);
        assertTrue(Home.waitFor(() -> Home.texts(devices.getView()).contains("Garage Charger")));
        Home.gainControl(home);
        Home.settle();
        shadowOf(devices.getActivity()).clickMenuItem(R.id.menu_cars);
        Activity cars = Robolectric.buildActivity(CarsActivity.class,
                shadowOf(devices.getActivity()).getNextStartedActivity()).setup().get();
        assertTrue(Home.waitFor(() -> Home.texts(cars.getWindow().getDecorView()).contains("Family Car")));

        cars.findViewById(R.id.add_appliance_bt).performClick();
        Home.runStarted(cars, select -> {
            pick(select, R.id.year_spinner, "2024");
            pick(select, R.id.manufacturer_spinner, "Aurora");
            pick(select, R.id.model_spinner, "GT");
            ((android.widget.EditText) select.findViewById(R.id.alias_input)).setText("Weekend GT");
            select.findViewById(R.id.done_button).performClick();
            assertTrue("not saved", Home.waitFor(select::isFinishing));
        });

        boolean listed = Home.waitFor(() -> Home.row(cars.getWindow().getDecorView(), "Weekend GT") != null);
        assertTrue(Home.texts(cars.getWindow().getDecorView()).toString(), listed);
        assertTrue("not on the server", HomeAutomationApiClient.getInstance3().getApiService().getSiteAppliances(Home.BERG)
                .execute().body().getAppliances().stream().anyMatch(a -> "Weekend GT".equals(a.getAlias())));
    }

    /** Picks the spinner row with the given text, as a tap in its drop-down does. */
    private static void pick(Activity screen, int id, String text) throws InterruptedException {
        FloatingLabelInSpinner field = screen.findViewById(id);
        int[] at = {-1};
        assertTrue("no " + text, Home.waitFor(() -> {
            for (View v : Home.all(field)) {
                if (v instanceof Spinner && ((Spinner) v).getAdapter() != null) {
                    for (int i = 0; i < ((Spinner) v).getAdapter().getCount(); i++) {
                        if (text.equals(String.valueOf(((Spinner) v).getAdapter().getItem(i)))) {
                            at[0] = i;
                            return true;
                        }
                    }
                }
            }
            return false;
        }));
        field.setSelection(at[0]);
        Home.settle();
    }

    @Test
    public void chargingHistoryExportWritesTheSessions() throws Exception {
        // Mid-month, so the seed's sessions (1 and 3 days before the server's "now") fall in the month the page opens on.
        StandInServer.start();
        StandInServer.setClock(Clock.fixed(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(15).atTime(12, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC));
        Home.logIn();
        Home.fetchPermissions(Home.BERG);
        SelreRoFragment charger = Home.host(new SelreRoFragment(), Home.siteArgs(Home.BERG));
        assertTrue(Home.waitFor(() -> Home.texts(charger.getView()).contains("Garage Charger")));
        charger.getView().findViewById(R.id.chargingHistoryContainer).performClick();
        Intent started = shadowOf(charger.getActivity()).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(EVChargingHistoryActivity.class, started).setup().get();
        assertTrue(Home.waitFor(() -> Home.texts(history.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith("18:40") || t.endsWith("11:15"))));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File csv = new File(ChargingHistoryExporter.getExportFile(history));
        csv.delete();
        shadowOf(history).clickMenuItem(R.id.action_export);

        assertTrue("no CSV written", csv.exists());
        List<String> lines = Files.readAllLines(csv.toPath());
        assertTrue(lines.toString(), lines.size() == 3);
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("18:40")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("11:15")));
    }
}
