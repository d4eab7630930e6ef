/*
 * Checks the time-left text on timer rows of the devices page of Home.BERG against the server's
 * end time. The seeded Dehumidifier must show 1 hour 30 minutes. The Pool Pump is then switched on
 * for 30 minutes from its row, which requires gaining control, expanding the row and choosing the
 * 30-minute option on the screen that opens. minutesLeft turns a server end time into the whole
 * minutes the row counts. shown reads the head text of a row's expanding button.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evnelio.common.models.DeviceStatus;
import com.evnelio.homeautomation.models.LoadControlExpandingButton;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;

/** A device on a timer shows, on its row of the devices page, the time left until the server's timer end. */
@RunWith(RobolectricTestRunner.class)
public class TimerDisplayTest {

    private static LoadControlExpandingButton button(LoadControlFragment devices, String device) {
        return Home.row(devices.getView(), device).findViewById(R.id.load_control_item_button);
    }

    private static String shown(LoadControlFragment devices, String device) {
        return ((TextView) button(devices, device).findViewById(R.id.expand_head_text)).getText().toString();
    }

    /** Whole minutes left until the end, rounded up, as the row counts them. */
    private static long minutesLeft(long end) {
        // Ceiling division in milliseconds. An end 89.5 min away gives (5,370,000 + 59,999) /
        // 60,000 = 90, and exactly 90 min also gives 90.
        return (end - System.currentTimeMillis() + 59_999) / 60_000;
    }

    @Test
    public void timerShowsRemainingTime() throws Exception {
        Home.logIn();
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        LoadControlFragment devices = Home.page(home, LoadControlFragment.class);
        assertTrue(Home.waitFor(() -> Home.texts(devices.getView()).containsAll(
                Arrays.asList("Pool Pump", "Hot Water", "Dehumidifier"))));

        // The seed's Dehumidifier: manually on, its 90-minute timer running out at the server's end time.
        DeviceStatus dehumidifier = Home.device("Dehumidifier").getStatus();
        // The seeded end time is checked first, so a wrong row text is not blamed on the seed.
        assertEquals(90, minutesLeft(dehumidifier.getEndTime()));
        assertEquals(LoadControlExpandingButton.State.ON_TIMER, button(devices, "Dehumidifier").getSelectedState());
        // The pattern asks only for the numbers 1 and 30 separated by non-digits, so any wording
        // of hours and minutes passes.
        assertTrue("the row shows 1 hour 30 minutes left, not " + shown(devices, "Dehumidifier"),
                shown(devices, "Dehumidifier").matches("\\D*1\\D+30\\D*"));

        // Pool Pump switched ON for 30 minutes from its row.
        Home.gainControl(home);
        // Settling after gaining control lets the page take control before the row is clicked.
        Home.settle();
        LoadControlExpandingButton pump = button(devices, "Pool Pump");
        // Expanding the head reveals the on option, which opens the timer picker handled by
        // runStarted.
        pump.findViewById(R.id.head_container).performClick();
        Home.settle();
        pump.findViewById(R.id.expand_onWrapper).performClick();
        Home.runStarted(devices, timer -> timer.findViewById(R.id.row_30).performClick());
        // The end time is null until the server stores the timer, so the test waits for it before
        // computing minutes.
        assertTrue("the server has the 30-minute timer", Home.waitFor(() -> Home.device("Pool Pump").getStatus().getEndTime() != null));
        assertEquals(30, minutesLeft(Home.device("Pool Pump").getStatus().getEndTime()));
        assertTrue("the row shows 30 minutes left, not " + shown(devices, "Pool Pump"), Home.waitFor(() -> {
            // Settling inside the poll lets the row refresh until it shows 0 hours 30 minutes.
            Home.settle();
            return shown(devices, "Pool Pump").matches("\\D*0\\D+30\\D*");
        }));
    }
}
