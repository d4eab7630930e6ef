package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evnelio.homeautomation.activities.EVChargingHistoryActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.selrero.SelreRoFragment;

/** J36: the EV charger tab's charging-history row opens EVChargingHistoryActivity with the charger's sessions. */
@RunWith(RobolectricTestRunner.class)
public class ChargingHistoryTest {

    @Test
    public void chargingHistoryShowsTheSessions() throws Exception {
        Home.logIn();
        Home.fetchPermissions(Home.BERG);
        SelreRoFragment charger = Home.host(new SelreRoFragment(), Home.siteArgs(Home.BERG));
        assertTrue(Home.waitFor(() -> Home.texts(charger.getView()).contains("Garage Charger")));

        charger.getView().findViewById(R.id.chargingHistoryContainer).performClick();
        Intent started = shadowOf(charger.getActivity()).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(EVChargingHistoryActivity.class, started).setup().get();

        // The seed's sessions were 1 and 3 days ago (18:40 and 11:15); the page opens on this month.
        boolean shown = Home.waitFor(() -> Home.texts(history.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith("18:40") || t.endsWith("11:15")));
        assertTrue(Home.texts(history.getWindow().getDecorView()).toString(), shown);
    }
}
