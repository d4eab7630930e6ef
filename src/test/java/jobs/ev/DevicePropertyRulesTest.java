/*
 * Checks the properties screen's input rules by breaking one field at a time, saving after each
 * change and expecting that field's error to be set. Every bad value is replaced by a valid one
 * before the next field is tested, so each save fails for a single reason. At the end the screen
 * must still be open and the server must still hold the device's original values, 1200 W and 30
 * min, which proves no save went through.
 */
package jobs.ev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;

import com.evnelio.common.models.LoadControlElement;
import com.evnelio.homeautomation.activities.LoadControlDevicePropertyActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules: the properties screen refuses a blank name, a rated power outside 1..100000 W and a
 * minimum on-time outside 0..1440 min, marking the field and sending nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePropertyRulesTest {

    @Test
    public void saveRefusesOutOfRangeValues() throws Exception {
        LoadControlDevicePropertyActivity properties = DevicePropertiesTest.openProperties();
        EditText name = properties.findViewById(R.id.device_name_input);
        EditText power = properties.findViewById(R.id.rated_power_input);
        EditText minOn = properties.findViewById(R.id.min_on_duration_input);

        name.setText("   ");
        save(properties);
        // The error must be set and must contain no underscore, because an underscore would mean a
        // raw translation key was shown instead of text; String.valueOf turns a missing error into
        // "null", which the pattern also rejects.
        assertFalse("blank name: " + name.getError(), String.valueOf(name.getError()).matches("null|.*_.*"));
        name.setText("Pool Pump");

        // 0 and 100001 lie just outside 1..100000, and "many" is not a number at all.
        for (String bad : new String[] {"0", "100001", "many"}) {
            // Clearing the error first ensures that each assertion sees an error set by its own
            // save, not one left over from the previous value.
            power.setError(null);
            power.setText(bad);
            save(properties);
            assertNotNull("rated power " + bad, power.getError());
        }
        // 100000 is the upper bound itself, so only the minimum on-time is wrong in the next save.
        power.setText("100000");

        // 1441 is one above the 1440 maximum.
        minOn.setText("1441");
        save(properties);
        assertNotNull("min on-time 1441", minOn.getError());

        assertFalse(properties.isFinishing());
        LoadControlElement onServer = Ev.device("Pool Pump");
        assertEquals(1200f, onServer.getConfig().getRatedPower(), 0.01f);
        assertEquals(Integer.valueOf(30), onServer.getConfig().getMinOnTime());
    }

    /**
     * save clicks the button, then idles the main looper ten times with 50 ms sleeps, about half a
     * second, so any request the click started and its callbacks can run before the assertions
     * read the fields or the server.
     */
    private static void save(Activity properties) throws InterruptedException {
        Ev.settle();
        properties.findViewById(R.id.save_button).performClick();
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
