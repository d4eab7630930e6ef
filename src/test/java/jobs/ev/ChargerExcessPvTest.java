/*
 * Robolectric test that works the screens through clicks and then checks the outcome by querying
 * the load-devices API synchronously, until the server's value matches.
 */
package jobs.ev;

import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.evnelio.homeautomation.activities.CarExcessPVActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.HomeAutomationApiClient;
import app.selrero.SelreRoFragment;

/**
 * Excess PV: the charger tab's solar activation row opens CarExcessPVActivity showing the
 * charger's excess-PV use on; the user turns it off and goes back, and the tab saves it to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargerExcessPvTest {

    @Test
    public void turningExcessPvOffReachesTheServer() throws Exception {
        Ev.logIn();
        SelreRoFragment tab = Ev.chargerTab();

        tab.getView().findViewById(R.id.solarActivationContainer).performClick();
        CarExcessPVActivity solar = Ev.open(tab.getActivity(), CarExcessPVActivity.class);
        ToggleButton toggle = solar.findViewById(R.id.solar_activation_excess_pv_toggle_button);
        // Precondition: the toggle starts checked, so the single click below turns excess PV off
        // rather than on.
        assertTrue("shows the charger's excess PV on", toggle.isChecked());
        toggle.performClick();
        // This screen has no save step; the back press finishes it, and the assertion comes only
        // after Ev.giveBack, since the tab is what saves.
        solar.onBackPressed();
        Ev.giveBack(tab.getActivity(), solar);

        // Compared through Integer.equals, so a null excess-PV value from the server fails the
        // check instead of throwing.
        assertTrue("the server has excess PV off", Ev.waitFor(() -> Integer.valueOf(-2).equals(serverExcessPv())));
    }

    private static Integer serverExcessPv() {
        try {
            // An IOException becomes an AssertionError so the test fails with its cause; a null
            // body or an empty charger list throws instead.
            return HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(Ev.BERG, null)
                    .execute().body().getDevicesByType().getSelreRoDevices().get(0).getExcessPV();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
