/*
 * Opens a device's details through DeviceDetailsTest.openDetails and reads that device's trigger
 * count from the server. It then drives ScheduleActivity through Home.runStarted and polls the
 * server until the count has moved by exactly one. The add test applies the schedule screen's
 * defaults, and the delete test edits and then deletes the first listed schedule.
 */
package jobs.home;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A schedule added from the device details (ScheduleActivity) reaches the device on the server; one deleted leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Test
    public void addScheduleFromDetails() throws Exception {
        Activity details = DeviceDetailsTest.openDetails("Hot Water");
        // The count is read after the details open and before any change, so only this test's
        // schedule is counted.
        int before = Home.device("Hot Water").getDeviceTriggers().size();

        details.findViewById(R.id.add_schedule_detail_btn).performClick();
        Home.runStarted(details, schedule -> {
            // Checks the screen's words and then applies the screen's defaults unchanged.
            Home.showsWords(schedule.getWindow().getDecorView());
            schedule.findViewById(R.id.applyButton).performClick();
        });

        assertTrue(Home.waitFor(() -> Home.device("Hot Water").getDeviceTriggers().size() == before + 1));
    }

    @Test
    public void deleteScheduleAfterConfirming() throws Exception {
        Activity details = DeviceDetailsTest.openDetails("Pool Pump");
        int before = Home.device("Pool Pump").getDeviceTriggers().size();
        ViewGroup schedules = details.findViewById(R.id.schedule_list);
        // The Pool Pump must have at least one schedule row, or there is nothing to delete.
        assertTrue(schedules.getChildCount() > 0);

        schedules.getChildAt(0).findViewById(R.id.edit_button).performClick();
        Home.runStarted(details, schedule -> {
            schedule.findViewById(R.id.deleteButton).performClick();
            // The positive button confirms the delete. Settling inside the screen lets the request
            // finish before runStarted returns.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Home.settle();
        });

        assertTrue(Home.waitFor(() -> Home.device("Pool Pump").getDeviceTriggers().size() == before - 1));
    }
}
