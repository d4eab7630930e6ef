package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evnelio.homeautomation.activities.LoadControlDeviceDetailsActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.selrero.LoadControlFragment;

/** A device row opens LoadControlDeviceDetailsActivity; its excess-PV switch changes the device on the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {

    /** Logs in, gains control on the smart-home tab and taps the device's row; returns the details screen. */
    static Activity openDetails(String device) throws Exception {
        // Logs in, opens the devices page, waits for the device to be listed and gains control
        // before returning.
        LoadControlFragment devices = Home.devicesWithControl(device);
        Home.row(devices.getView(), device).performClick();
        // Built from the exact intent the row tap recorded, so the details screen gets whatever
        // extras the row put in it.
        return Robolectric.buildActivity(LoadControlDeviceDetailsActivity.class,
                shadowOf(devices.getActivity()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void detailsSwitchExcessPvOff() throws Exception {
        Activity details = openDetails("Pool Pump");
        assertEquals("Pool Pump", ((TextView) details.findViewById(R.id.device_name_detail_text)).getText().toString());
        CompoundButton excessPv = details.findViewById(R.id.excess_pv_toggle);
        // isShown also requires every ancestor to be visible, so a toggle hidden in the layout
        // fails here.
        assertTrue(excessPv.isShown() && excessPv.isChecked());
        Home.showsWords(details.getWindow().getDecorView());

        excessPv.performClick();

        // Boolean.FALSE.equals treats a null flag as "not switched yet" rather than throwing, and
        // the loop keeps polling.
        assertTrue(Home.waitFor(() -> Boolean.FALSE.equals(
                Home.device("Pool Pump").getDeviceExcessPVConfiguration().isUseExcessPV())));
        // Checked after the server confirms, so the toggle must still read off once the change has
        // round-tripped.
        assertFalse(excessPv.isChecked());
    }
}
