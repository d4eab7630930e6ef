/*
 * Checks the excess-solar priorities screen opened from the devices page's menu. openPriorities,
 * shared with SolarPriorityRulesTest, gains control, opens the screen and waits until more than
 * three rows are laid out; the h1200dp qualifier makes the screen tall enough for that, because
 * findViewHolderForAdapterPosition returns null for rows that are not laid out. drag reaches the
 * adapter's ItemTouchHelper callback by reflection and calls onMove and clearView as a real drag
 * would. serverOrder reads device ids straight from the API, so each test compares the server's
 * order before and after a save.
 */
package jobs.ev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.DevicePriority;
import com.evnelio.homeautomation.activities.SolarPrioritiesActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import api.HomeAutomationApiClient;
import app.selrero.LoadControlFragment;

/**
 * The devices page's menu opens the excess-solar priorities; the user customizes them, drags
 * a device below the next one (the drop as the list's drag callback takes it) and saves, and the server keeps that manual order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SolarPrioritiesTest {

    /** The priorities screen as the devices page's menu opens it (control gained), once it lists them. */
    static SolarPrioritiesActivity openPriorities() throws Exception {
        LoadControlFragment devices = Ev.devicesWithControl("Pool Pump");
        shadowOf(devices.getActivity()).clickMenuItem(R.id.menu_excess_solar_priorities);
        SolarPrioritiesActivity priorities = Ev.open(devices.getActivity(), SolarPrioritiesActivity.class);
        RecyclerView list = priorities.findViewById(R.id.prioritiesList);
        // getChildCount counts rows that are laid out; more than three means positions 0 to 3 all
        // exist for the calls that follow.
        assertTrue("the priorities are listed", Ev.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 3));
        Ev.showsWords(priorities.getWindow().getDecorView());
        return priorities;
    }

    @Test
    public void dragAndSaveSetsTheServerOrder() throws Exception {
        SolarPrioritiesActivity priorities = openPriorities();
        RecyclerView list = priorities.findViewById(R.id.prioritiesList);
        // The server's order is read before any change, to build the expected order after the
        // save.
        List<Long> before = serverOrder();
        // Row 1 is the battery, which only jumps between the ends; rows 2 and 3 are devices.
        String first = name(list, 2);
        String second = name(list, 3);

        // The custom button sits in the first row; it is tapped before dragging, and the later
        // check that saving leaves the mode MANUAL depends on it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.customButton).performClick();
        Ev.settle();
        drag(list, 2, 3);
        Ev.settle();
        assertEquals(first, name(list, 3));
        assertEquals(second, name(list, 2));

        priorities.findViewById(R.id.saveButton).performClick();
        // List row n is server index n-1, because row 0 holds the custom button. Example: before
        // [B, d1, d2, d3], remove(1) takes d1 and add(2, d1) gives [B, d2, d1, d3], which is rows
        // 2 and 3 swapped.
        List<Long> expected = new ArrayList<>(before);
        expected.add(2, expected.remove(1));
        assertTrue("the server has the new order", Ev.waitFor(() -> expected.equals(serverOrder())));
        // The mode is read directly from the API after the order matches, so it reflects the same
        // save.
        assertEquals("MANUAL", HomeAutomationApiClient.getInstance3().getApiService().getExcessPvPriorities(Ev.BERG).execute().body().getMode());
        assertTrue("the screen closes once saved", Ev.waitFor(priorities::isFinishing));
    }

    @Test
    public void turnedBeforeTheyLoadStillListsThem() throws Exception {
        // Control is gained first, as the menu item is used with control in the other tests.
        LoadControlFragment devices = Ev.devicesWithControl("Pool Pump");
        shadowOf(devices.getActivity()).clickMenuItem(R.id.menu_excess_solar_priorities);
        Intent started = shadowOf(devices.getActivity()).getNextStartedActivity();
        // The screen is turned at once: its state is saved before the priorities arrive and it is built again from it.
        Bundle state = new Bundle();
        // Only create runs on this first instance, so its state is saved before the priorities
        // could have arrived, as when the screen is turned at once.
        Robolectric.buildActivity(SolarPrioritiesActivity.class, started).create().saveInstanceState(state);
        // The second instance is built from the same intent plus the saved bundle and must still
        // list the priorities; the test fails if the restored screen never loads them.
        SolarPrioritiesActivity priorities = Robolectric.buildActivity(SolarPrioritiesActivity.class, started).setup(state).get();
        RecyclerView list = priorities.findViewById(R.id.prioritiesList);
        assertTrue("the priorities are listed", Ev.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 3));
    }

    /**
     * name reads the nameText view of the row at that position; it throws a NullPointerException
     * if the row is not laid out.
     */
    static String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nameText)).getText().toString();
    }

    /**
     * Drops the row onto the target row through the list's own drag callback (the one the screen
     * gives its ItemTouchHelper), as ItemTouchHelper does when a dragged row passes another.
     */
    static void drag(RecyclerView list, int from, int to) throws Exception {
        // The field names itemTouchHelper and mCallback are looked up by name, so renaming either
        // one makes this throw NoSuchFieldException.
        java.lang.reflect.Field helperField = list.getAdapter().getClass().getDeclaredField("itemTouchHelper");
        helperField.setAccessible(true);
        ItemTouchHelper helper = (ItemTouchHelper) helperField.get(list.getAdapter());
        java.lang.reflect.Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helper);
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        // The test fails if the callback reports the move as refused; where a move must be
        // refused, the tests check the resulting order instead.
        assertTrue(callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(to)));
        Ev.settle();
        // clearView is what ItemTouchHelper calls when the drag ends; calling it after the move
        // has settled completes the drop as a release would.
        callback.clearView(list, dragged);
    }

    /**
     * serverOrder makes a synchronous call for site BERG and returns the device ids in priority
     * order; an IOException becomes an AssertionError, so callers need no throws clause and a
     * network failure fails the test.
     */
    static List<Long> serverOrder() {
        try {
            List<Long> ids = new ArrayList<>();
            for (DevicePriority p : HomeAutomationApiClient.getInstance3().getApiService().getExcessPvPriorities(Ev.BERG).execute().body().getDevices()) {
                ids.add(p.getDeviceId());
            }
            return ids;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
