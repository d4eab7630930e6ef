/*
 * Checks the intent each row of the charger tab fires, without starting the target screens. tap
 * clicks a row, takes the next started activity from Robolectric's shadow and asserts its
 * component. The test then checks the extras that carry the site and the charger.
 */
package jobs.ev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.homeautomation.activities.BillingSettingsActivity;
import com.evnelio.homeautomation.activities.CarExcessPVActivity;
import com.evnelio.homeautomation.activities.EVChargingHistoryActivity;
import com.evnelio.homeautomation.activities.SchedulesActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.selrero.SelreRoFragment;

/**
 * The EV charger tab (SelreRoFragment with the arguments SiteDetailActivity.setupSelreRoFragment
 * gives it, hosted directly since isSelreRoEnabled() is false) shows the site's charger, and its
 * rows open the schedules, solar activation, billing settings and charging history of that charger.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargerTabTest {

    @Test
    public void tabShowsTheChargerAndItsRowsOpenItsScreens() throws Exception {
        Ev.logIn();
        SelreRoFragment tab = Ev.chargerTab();
        Ev.showsWords(tab.getView());

        Intent schedules = tap(tab, R.id.scheduleContainer, SchedulesActivity.class);
        // 302001 is the expected reporter id, which must arrive both as a plain long extra and
        // inside the parcelled SelreRo.
        assertEquals(Ev.BERG, schedules.getLongExtra("site_id", 0));
        assertEquals(302001L, schedules.getLongExtra("reporterId", 0));
        assertEquals(302001L, (long) ((SelreRo) schedules.getParcelableExtra("arg_ev_charger")).getReporterId());
        // The default given is true, so a missing extra fails this check instead of passing it.
        assertFalse("the owner may change them", schedules.getBooleanExtra("VIEW_ONLY_MODE", true));

        Intent solar = tap(tab, R.id.solarActivationContainer, CarExcessPVActivity.class);
        assertEquals(302001L, (long) ((SelreRo) solar.getParcelableExtra("arg_ev_charger")).getReporterId());

        Intent billing = tap(tab, R.id.billingSettingsContainer, BillingSettingsActivity.class);
        assertEquals(Ev.BERG, billing.getLongExtra("site_id", 0));
        // The billing screen receives the charger under "ev_charger", not "arg_ev_charger" like
        // the other screens.
        assertEquals(302001L, (long) ((SelreRo) billing.getParcelableExtra("ev_charger")).getReporterId());

        Intent history = tap(tab, R.id.chargingHistoryContainer, EVChargingHistoryActivity.class);
        // History takes the charger id as a long "selrero_id" and the site as a whole SolarField.
        assertEquals(302001L, history.getLongExtra("selrero_id", 0));
        assertEquals(Ev.BERG, ((SolarField) history.getParcelableExtra("solar_field")).getSiteId());
    }

    private static Intent tap(SelreRoFragment tab, int row, Class<?> screen) {
        tab.getView().findViewById(row).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each tap sees
        // only what its own click started; null means the click started nothing.
        Intent started = shadowOf(tab.getActivity()).getNextStartedActivity();
        // The null check comes first, so a missing intent fails with this message rather than a
        // NullPointerException.
        assertTrue("row opens " + screen.getSimpleName() + ": " + started,
                started != null && screen.getName().equals(started.getComponent().getClassName()));
        return started;
    }
}
