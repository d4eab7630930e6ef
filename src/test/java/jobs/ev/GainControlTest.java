package jobs.ev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnelio.homeautomation.activities.LoadControlDeviceDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.homeautomation.PermittedActionsCache;
import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;

/**
 * J29: an installer (Anna's account controls the site through the owner's CONTROL access level)
 * sees the devices view-only until she gains control through the disclaimer's dialog; then the
 * permitted-actions cache holds the grant and the devices open for control.
 */
@RunWith(RobolectricTestRunner.class)
public class GainControlTest {

    @Test
    public void devicesAreViewOnlyUntilControlIsGained() throws Exception {
        Ev.logIn();
        HomeAutomationFragment home = Ev.openSmartHome(Ev.BERG);
        LoadControlFragment devices = Ev.page(home, LoadControlFragment.class);
        assertTrue(Ev.waitFor(() -> Ev.texts(devices.getView()).contains("Pool Pump")));
        assertTrue(PermittedActionsCache.getInstance().isPermitted("AccountHomeAutomationControl"));
        assertFalse(PermittedActionsCache.getInstance().isAccessGranted());
        assertTrue("details open view-only", openDetails(devices).getBooleanExtra("VIEW_ONLY_MODE", false));

        Ev.gainControl(home);
        Ev.settle();

        assertTrue(PermittedActionsCache.getInstance().isAccessGranted());
        assertFalse("details open for control", openDetails(devices).getBooleanExtra("VIEW_ONLY_MODE", true));
    }

    private static Intent openDetails(LoadControlFragment devices) throws Exception {
        assertTrue(Ev.waitFor(() -> Ev.row(devices.getView(), "Pool Pump") != null));
        Ev.row(devices.getView(), "Pool Pump").performClick();
        Intent started = shadowOf(devices.getActivity()).getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null
                && LoadControlDeviceDetailsActivity.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }
}
