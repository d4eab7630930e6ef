package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evnelio.homeautomation.activities.EVChargingHistoryActivity;
import com.google.android.material.tabs.TabLayout;
import com.solaregde.apps.monitoring.R;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The EV charger tab's charging-history row opens EVChargingHistoryActivity with the charger's sessions. */
@RunWith(RobolectricTestRunner.class)
public class ChargingHistoryTest {

    @Test
    public void chargingHistoryShowsTheSessions() throws Exception {
        // Mid-month, so the seed's sessions (1 and 3 days before the server's "now") fall in the month the page opens on.
        StandInServer.start();
        LocalDate day = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(15);
        // The fixed instant is built from `day`, so the server's "now" and the month length used
        // below agree.
        StandInServer.setClock(Clock.fixed(day.atTime(12, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC));
        // openHistory logs in, taps the charger tab's history row and builds the activity from the
        // intent that tap recorded.
        Activity history = EvGapsTest.openHistory();

        // The seed's sessions were on the 14th and the 12th (18:40 and 11:15); the page opens on this month.
        boolean shown = Home.waitFor(() -> Home.texts(history.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith("18:40") || t.endsWith("11:15")));
        // The message lists every shown text, so a failure shows what the page held instead.
        assertTrue(Home.texts(history.getWindow().getDecorView()).toString(), shown);
        Home.showsWords(history.getWindow().getDecorView());

        // Each period's average is its total over the days of the week and of the month, and over the months of the year.
        int[] periods = {7, day.lengthOfMonth(), 12};
        // Tab indexes 0, 1 and 2 follow the week, month and year order of `periods`. For a 30-day
        // month with a shown total of 21.0, the month tab must show 0.7, give or take 0.02.
        for (int tab = 0; tab < periods.length; tab++) {
            ((TabLayout) history.findViewById(R.id.period_tabs)).getTabAt(tab).select();
            // Lets the tab switch and pager scroll run before the page is searched.
            Home.settle();
            // A holder array, so the polling lambda can hand the found views out to the assertions
            // below.
            TextView[] row = new TextView[2];
            assertTrue(Home.waitFor(() -> {
                // The current fragment and its view are looked up again on every poll, since the
                // page may not be built yet right after the tab change.
                View page = ((EVChargingHistoryActivity) history).getCurrentFragment().getView();
                row[0] = page == null ? null : page.findViewById(R.id.summary_avg);
                row[1] = page == null ? null : page.findViewById(R.id.summary_total);
                // Waits for a non-empty total so that parseFloat below never sees an empty string.
                return row[0] != null && row[1] != null && row[1].length() > 0;
            }));
            float total = Float.parseFloat(row[1].getText().toString());
            // The 0.02 tolerance absorbs rounding in the shown average.
            assertEquals("tab " + tab + ", total " + total, total / periods[tab], Float.parseFloat(row[0].getText().toString()), 0.02f);
        }
    }
}
