/*
 * Drives the app under Robolectric from the devices page to one device's properties screen,
 * through the icon picker, and back to a save that the server must reflect. openProperties is
 * shared with DevicePropertyRulesTest: it taps the row, opens the details screen from the intent
 * that tap started, taps the edit image there and returns the properties activity. Each screen is
 * built with Ev.open from the intent its host just started, so every tap must come before the
 * matching open. The picker's result is handed back with Ev.giveBack before the name is edited,
 * and the save is then confirmed by polling the server through has.
 */
package jobs.ev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;

import com.evnelio.homeautomation.activities.LoadControlDeviceDetailsActivity;
import com.evnelio.homeautomation.activities.LoadControlDevicePropertyActivity;
import com.evnelio.homeautomation.activities.SelectDeviceIconActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.selrero.LoadControlFragment;

/**
 * From a device's details, its edit button opens the properties screen; the user picks
 * another icon there and renames the device, and the server keeps both.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePropertiesTest {

    /** The Pool Pump's properties screen, as its details screen's edit button opens it, with control gained. */
    static LoadControlDevicePropertyActivity openProperties() throws Exception {
        // The page comes back with control already gained, so the details screen is opened for
        // control and its edit image can be used.
        LoadControlFragment devices = Ev.devicesWithControl("Pool Pump");
        Ev.row(devices.getView(), "Pool Pump").performClick();
        // Ev.open consumes the intent started by the row tap above; if no screen or another screen
        // was started, it throws an AssertionError naming both.
        Activity details = Ev.open(devices.getActivity(), LoadControlDeviceDetailsActivity.class);
        // The image beside the device name serves as the edit button; its tap queues the intent
        // that the next Ev.open turns into the properties screen.
        details.findViewById(R.id.device_name_detail_image).performClick();
        return Ev.open(details, LoadControlDevicePropertyActivity.class);
    }

    @Test
    public void renameAndNewIconReachTheServer() throws Exception {
        LoadControlDevicePropertyActivity properties = openProperties();
        // The name field is filled in from the device, so a different value here means the screen
        // was opened for another row.
        assertEquals("Pool Pump", ((EditText) properties.findViewById(R.id.device_name_input)).getText().toString());
        Ev.showsWords(properties.getWindow().getDecorView());

        properties.findViewById(R.id.choose_icon_layout).performClick();
        SelectDeviceIconActivity icons = Ev.open(properties, SelectDeviceIconActivity.class);
        GridView grid = icons.findViewById(R.id.icons_grid);
        // heater stays -1 when no grid item has the key "heater", and the assertion after the loop
        // then fails instead of clicking an invalid position. Each item is a Map.Entry keyed by
        // icon name, and if a key repeats, the last match wins.
        int heater = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("heater".equals(((java.util.Map.Entry<?, ?>) grid.getAdapter().getItem(i)).getKey())) {
                heater = i;
            }
        }
        assertTrue("the grid offers the server's icons", heater >= 0);
        // The item view, its position and the same number as its id are passed, as a real tap on
        // the grid would pass them; the picker is expected to finish on that selection, which the
        // next line checks.
        grid.performItemClick(grid.getAdapter().getView(heater, null, grid), heater, heater);
        assertTrue(icons.isFinishing());
        // The finished picker's result code and intent go back to the properties screen through
        // the intent Ev.open recorded, so the chosen icon is in place before save.
        Ev.giveBack(properties, icons);

        ((EditText) properties.findViewById(R.id.device_name_input)).setText("Garden Pump");
        Ev.settle();
        properties.findViewById(R.id.save_button).performClick();

        // Saving is asynchronous, so the test polls the server until a device with the new name
        // exists rather than checking once.
        assertTrue("the server has the new name", Ev.waitFor(() -> has("Garden Pump")));
        // The icon is checked on the renamed device, which proves that name and icon were sent in
        // the same save.
        assertEquals("heater", Ev.device("Garden Pump").getConfig().getIconName());
        assertTrue("the screen closes once saved", Ev.waitFor(properties::isFinishing));
        // Besides finishing, the screen must report RESULT_OK as its result code.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(properties).getResultCode());
    }

    /**
     * Ev.device signals a missing device with an AssertionError; has turns that into false so it
     * can serve as a polling condition, while any other exception still propagates.
     */
    private static boolean has(String name) {
        try {
            Ev.device(name);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
