package jobs.home;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** J36: the EV charger tab's charging-history row opens EVChargingHistoryActivity with the charger's sessions. */
@RunWith(RobolectricTestRunner.class)
public class ChargingHistoryTest {

    @Test
    public void chargingHistoryShowsTheSessions() throws Exception {
        // Mid-month, so the seed's sessions (1 and 3 days before the server's "now") fall in the month the page opens on.
        StandInServer.start();
        StandInServer.setClock(Clock.fixed(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(15).atTime(12, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC));
        Activity history = EvGapsTest.openHistory();

        // The seed's sessions were on the 14th and the 12th (18:40 and 11:15); the page opens on this month.
        boolean shown = Home.waitFor(() -> Home.texts(history.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith("18:40") || t.endsWith("11:15")));
        assertTrue(Home.texts(history.getWindow().getDecorView()).toString(), shown);
        Home.showsWords(history.getWindow().getDecorView());
    }
}
