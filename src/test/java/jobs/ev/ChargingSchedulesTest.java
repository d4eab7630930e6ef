/*
 * Works through the schedule screens from start to finish. SchedulesActivity lists the charger's
 * one trigger, and its row opens CarPreferredTimesActivity. There Saturday's toggle is clicked and
 * the schedule saved. The test then reads the first trigger of the first charger back from the
 * load-devices API.
 */
package jobs.ev;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.homeautomation.activities.CarPreferredTimesActivity;
import com.evnelio.homeautomation.activities.SchedulesActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.HomeAutomationApiClient;
import app.selrero.SelreRoFragment;

/**
 * The charger tab's schedule row opens the charger's schedules; tapping the schedule opens
 * its preferred times, the user adds Saturday and saves, and the server keeps the changed schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingSchedulesTest {

    @Test
    public void addingADayToTheChargerScheduleReachesTheServer() throws Exception {
        Ev.logIn();
        SelreRoFragment tab = Ev.chargerTab();

        tab.getView().findViewById(R.id.scheduleContainer).performClick();
        SchedulesActivity schedules = Ev.open(tab.getActivity(), SchedulesActivity.class);
        RecyclerView list = schedules.findViewById(R.id.schedules_list);
        // Both conditions are needed because findViewHolderForAdapterPosition(0) below returns
        // null until the adapter has laid out a row.
        assertTrue("the charger's schedule is listed", Ev.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.trigger_row).performClick();

        CarPreferredTimesActivity times = Ev.open(schedules, CarPreferredTimesActivity.class);
        // Day views are found by their tag, so the test relies on each day view being tagged with
        // its upper-case day name.
        for (View v : Ev.all(times.findViewById(R.id.day_container))) {
            if ("SATURDAY".equals(v.getTag())) {
                v.findViewById(R.id.toggleButton).performClick();
            }
        }
        times.findViewById(R.id.save_button).performClick();
        // Confirms that save closed the screen before its result is handed back to
        // SchedulesActivity.
        assertTrue(times.isFinishing());
        Ev.giveBack(schedules, times);

        assertTrue("the server has Saturday in the schedule", Ev.waitFor(() -> serverTrigger().getScheduledDays().contains("SATURDAY")));
        // Also requires MONDAY, so a save that replaced the days with Saturday alone would fail.
        assertTrue(serverTrigger().getScheduledDays().contains("MONDAY"));
    }

    private static LoadDeviceTrigger serverTrigger() {
        try {
            SelreRo charger = HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(Ev.BERG, null)
                    .execute().body().getDevicesByType().getSelreRoDevices().get(0);
            // Always the first trigger of the first charger; if the server returned them in
            // another order, a different schedule would be checked.
            return charger.getDeviceTriggers().get(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
