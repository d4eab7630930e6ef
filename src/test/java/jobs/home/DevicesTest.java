package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.evnelio.common.models.DeviceStatus;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.homeautomation.models.LoadControlExpandingButton;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.selrero.LoadControlFragment;

/** The smart-home devices list, and switching devices OFF, ON (with a timer) and AUTO from their rows. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /** The devices page of Berg Residence, listed, with control gained. */
    private static LoadControlFragment devicesWithControl() throws Exception {
        LoadControlFragment devices = Home.devicesWithControl("Pool Pump");
        // All three seeded devices must be shown, which also proves the list loaded past the one
        // device devicesWithControl waited for.
        assertTrue(Home.texts(devices.getView()).containsAll(Arrays.asList("Pool Pump", "Hot Water", "Dehumidifier")));
        // Fails if any shown text looks like an untranslated key.
        Home.showsWords(devices.getView());
        return devices;
    }

    private static LoadControlExpandingButton button(LoadControlFragment devices, String device) {
        // Home.row returns null when the text is not inside a RecyclerView item, and this line
        // would then throw a NullPointerException.
        return Home.row(devices.getView(), device).findViewById(R.id.load_control_item_button);
    }

    @Test
    public void devicesListAndSwitchOff() throws Exception {
        LoadControlFragment devices = devicesWithControl();
        LoadControlExpandingButton button = button(devices, "Dehumidifier");
        // Tapping the head expands the button. The OFF, ON and AUTO wrappers are only tapped after
        // settle has let that expansion run.
        button.findViewById(R.id.head_container).performClick();
        Home.settle();
        button.findViewById(R.id.expand_offWrapper).performClick();

        // Level 0 is how the server records the device as OFF.
        assertTrue("the server has the device OFF", Home.waitFor(() -> Home.device("Dehumidifier").getStatus().getLevel() == 0));
        // The button is looked up afresh on every poll, because the list may rebind its rows once
        // the server's change comes back.
        assertTrue("the row shows OFF", Home.waitFor(() ->
                button(devices, "Dehumidifier").getSelectedState() == LoadControlExpandingButton.State.OFF));
    }

    @Test
    public void switchOnWithTimer() throws Exception {
        LoadControlFragment devices = devicesWithControl();
        LoadControlExpandingButton button = button(devices, "Pool Pump");
        button.findViewById(R.id.head_container).performClick();
        Home.settle();
        // ON does not switch straight away: it starts a timer screen, which runStarted below
        // builds from that intent.
        button.findViewById(R.id.expand_onWrapper).performClick();
        Home.runStarted(devices, timer -> {
            Set<String> presets = new HashSet<>();
            // Reads the four preset labels. Collecting them in a set means a duplicated label
            // shrinks the count below 4.
            for (int label : new int[] {R.id.timer_30_label, R.id.timer_60_label, R.id.timer_90_label, R.id.timer_120_label}) {
                presets.add(((TextView) timer.findViewById(label)).getText().toString());
            }
            assertEquals("four different durations: " + presets, 4, presets.size());
            Home.showsWords(timer.getWindow().getDecorView());
            // Picks the 30-minute row; runStarted then returns the timer screen's result to the
            // list's activity.
            timer.findViewById(R.id.row_30).performClick();
        });

        assertTrue("the server has the device ON for 30 minutes", Home.waitFor(() -> {
            DeviceStatus status = Home.device("Pool Pump").getStatus();
            // Start and end are in milliseconds, so 30 minutes is 30 × 60,000 = 1,800,000. The end
            // time must be set, level must be 100, and the MANUAL trigger is compared ignoring
            // case.
            return "MANUAL".equalsIgnoreCase(status.getActiveTrigger()) && status.getLevel() == 100
                    && status.getEndTime() != null && status.getEndTime() - status.getStartTime() == 30 * 60_000L;
        }));
    }

    @Test
    public void autoWithoutScheduleAddsOneFirst() throws Exception {
        LoadControlFragment devices = devicesWithControl();
        LoadControlExpandingButton button = button(devices, "Dehumidifier");
        button.findViewById(R.id.head_container).performClick();
        Home.settle();
        button.findViewById(R.id.expand_autoWrapper).performClick();
        // The device has no schedule and no excess-PV setting: the app asks for a schedule first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's positive action run, which starts the schedule screen taken up next.
        Home.settle();
        // Applies the schedule screen as it opens, with whatever it shows by default.
        Home.runStarted(devices, schedule -> schedule.findViewById(R.id.applyButton).performClick());

        assertTrue("the server has the schedule and the device on AUTO", Home.waitFor(() -> {
            // Settling inside the poll lets the app's follow-up requests run between checks, so
            // the device can gain its schedule and then switch to AUTO.
            Home.settle();
            LoadControlElement device = Home.device("Dehumidifier");
            // Exactly one trigger must exist, so a schedule added twice fails, and the active
            // trigger must be the schedule.
            return device.getDeviceTriggers().size() == 1 && "SCHEDULE".equals(device.getStatus().getActiveTrigger());
        }));
    }
}
