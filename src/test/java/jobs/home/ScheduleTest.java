package jobs.home;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27: a schedule added from the device details (ScheduleActivity) reaches the device on the server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Test
    public void addScheduleFromDetails() throws Exception {
        Activity details = DeviceDetailsTest.openDetails("Hot Water");
        int before = Home.device("Hot Water").getDeviceTriggers().size();

        details.findViewById(R.id.add_schedule_detail_btn).performClick();
        Home.runStarted(details, schedule -> schedule.findViewById(R.id.applyButton).performClick());

        assertTrue(Home.waitFor(() -> Home.device("Hot Water").getDeviceTriggers().size() == before + 1));
    }
}
