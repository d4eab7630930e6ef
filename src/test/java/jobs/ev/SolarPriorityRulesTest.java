/*
 * Checks the battery's special place in the priorities list using SolarPrioritiesTest's helpers.
 * After the custom button is tapped, a device dropped onto the battery's row must leave the order
 * unchanged, while the battery dragged down by one row must end up in the last row. The save is
 * then compared with the server's order from before, with the battery moved from first to last.
 */
package jobs.ev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.homeautomation.activities.SolarPrioritiesActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules: the battery keeps to an end of the list. A device dropped onto the battery's first
 * row is refused; the battery dragged down jumps to the last row, and that order is what is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SolarPriorityRulesTest {

    @Test
    public void batteryOnlyMovesBetweenTheEnds() throws Exception {
        SolarPrioritiesActivity priorities = SolarPrioritiesTest.openPriorities();
        RecyclerView list = priorities.findViewById(R.id.prioritiesList);
        // The last position is taken before any drag; drags change only the order, never the
        // number of rows.
        int last = list.getAdapter().getItemCount() - 1;
        List<Long> before = SolarPrioritiesTest.serverOrder();
        // Row 1 is the battery; the row before it holds the custom button.
        assertEquals("Garage Battery", SolarPrioritiesTest.name(list, 1));
        String second = SolarPrioritiesTest.name(list, 2);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.customButton).performClick();
        Ev.settle();

        SolarPrioritiesTest.drag(list, 2, 1);
        Ev.settle();
        assertEquals("a device can't go above the battery", "Garage Battery", SolarPrioritiesTest.name(list, 1));
        assertEquals(second, SolarPrioritiesTest.name(list, 2));

        // Dragging the battery down a single row must send it all the way to the end, not just
        // swap it with the next row.
        SolarPrioritiesTest.drag(list, 1, 2);
        // The jump to the end is not immediate, so the test sleeps and then also polls for the
        // battery to reach the last row.
        Thread.sleep(1300);
        Ev.settle();
        assertTrue(Ev.waitFor(() -> "Garage Battery".equals(SolarPrioritiesTest.name(list, last))));
        // With the battery gone from row 1, the first device moves up into it.
        assertEquals(second, SolarPrioritiesTest.name(list, 1));

        priorities.findViewById(R.id.saveButton).performClick();
        List<Long> expected = new ArrayList<>(before);
        // Example: before [B, d1, d2], remove(0) takes B and add puts it at the end, giving [d1,
        // d2, B].
        expected.add(expected.remove(0));
        assertTrue("the server has the battery last", Ev.waitFor(() -> expected.equals(SolarPrioritiesTest.serverOrder())));
    }
}
