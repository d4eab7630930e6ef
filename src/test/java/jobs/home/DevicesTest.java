package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnelio.homeautomation.models.LoadControlExpandingButton;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;

/** J24: the smart-home devices list, and switching a device OFF from its row. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void devicesListAndSwitchOff() throws Exception {
        Home.logIn();
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        LoadControlFragment devices = Home.page(home, LoadControlFragment.class);
        assertTrue(Home.waitFor(() -> Home.texts(devices.getView()).containsAll(
                java.util.Arrays.asList("Pool Pump", "Hot Water", "Dehumidifier"))));

        Home.gainControl(home);
        Home.settle();
        LoadControlExpandingButton button = Home.row(devices.getView(), "Dehumidifier").findViewById(R.id.load_control_item_button);
        assertEquals(LoadControlExpandingButton.State.ON_TIMER, button.getSelectedState());
        button.findViewById(R.id.head_container).performClick();
        Home.settle();
        button.findViewById(R.id.expand_offWrapper).performClick();

        assertTrue("the server has the device OFF", Home.waitFor(() -> Home.device("Dehumidifier").getStatus().getLevel() == 0));
        assertTrue("the row shows OFF", Home.waitFor(() -> {
            LoadControlExpandingButton shown = Home.row(devices.getView(), "Dehumidifier").findViewById(R.id.load_control_item_button);
            return shown.getSelectedState() == LoadControlExpandingButton.State.OFF;
        }));
    }
}
