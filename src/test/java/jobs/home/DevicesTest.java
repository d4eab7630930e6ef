package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnelio.common.models.DeviceStatus;
import com.evnelio.homeautomation.models.LoadControlExpandingButton;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;

/** J24: the smart-home devices list, and switching devices OFF and ON (with a timer) from their rows. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /** The devices page of Berg Residence, listed, with control gained. */
    private static LoadControlFragment devicesWithControl() throws Exception {
        Home.logIn();
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        LoadControlFragment devices = Home.page(home, LoadControlFragment.class);
        assertTrue(Home.waitFor(() -> Home.texts(devices.getView()).containsAll(
                Arrays.asList("Pool Pump", "Hot Water", "Dehumidifier"))));
        Home.gainControl(home);
        Home.settle();
        return devices;
    }

    private static LoadControlExpandingButton button(LoadControlFragment devices, String device) {
        return Home.row(devices.getView(), device).findViewById(R.id.load_control_item_button);
    }

    @Test
    public void devicesListAndSwitchOff() throws Exception {
        LoadControlFragment devices = devicesWithControl();
        LoadControlExpandingButton button = button(devices, "Dehumidifier");
        assertEquals(LoadControlExpandingButton.State.ON_TIMER, button.getSelectedState());
        button.findViewById(R.id.head_container).performClick();
        Home.settle();
        button.findViewById(R.id.expand_offWrapper).performClick();

        assertTrue("the server has the device OFF", Home.waitFor(() -> Home.device("Dehumidifier").getStatus().getLevel() == 0));
        assertTrue("the row shows OFF", Home.waitFor(() ->
                button(devices, "Dehumidifier").getSelectedState() == LoadControlExpandingButton.State.OFF));
    }

    @Test
    public void switchOnWithTimer() throws Exception {
        LoadControlFragment devices = devicesWithControl();
        LoadControlExpandingButton button = button(devices, "Pool Pump");
        button.findViewById(R.id.head_container).performClick();
        Home.settle();
        button.findViewById(R.id.expand_onWrapper).performClick();
        Home.runStarted(devices, timer -> timer.findViewById(R.id.row_30).performClick());

        assertTrue("the server has the device ON for 30 minutes", Home.waitFor(() -> {
            DeviceStatus status = Home.device("Pool Pump").getStatus();
            return "MANUAL".equalsIgnoreCase(status.getActiveTrigger()) && status.getLevel() == 100
                    && status.getEndTime() != null && status.getEndTime() - status.getStartTime() == 30 * 60_000L;
        }));
    }
}
