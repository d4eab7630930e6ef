/*
 * Covers who may control a site's smart-home devices. The default account opens the devices page
 * and every row tap starts the details screen with VIEW_ONLY_MODE set until Ev.gainControl runs,
 * after which the same tap starts it for control; openDetails returns only the started intent so
 * the flag can be read. The owner's test changes the installer's level from CONTROL to VIEW
 * through the page's menu, logs out, clears the permitted-actions cache and logs the default
 * account back in to see the view-only title. The vendor's test expects the access-level dialog to
 * come first, and the configuration screen to follow only after its confirmation is handed back.
 */
package jobs.ev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.evnelio.common.models.AccessLevel;
import com.evnelio.homeautomation.activities.ConfigureHomeAutomationAccessLevelActivity;
import com.evnelio.homeautomation.activities.HomeAutomationAccessLevelDialogActivity;
import com.evnelio.homeautomation.activities.LoadControlDeviceDetailsActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.charts3.TranslationManager;
import app.homeautomation.PermittedActionsCache;
import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;
import server.StandInServer;

/**
 * An installer (Anna's account controls the site through the owner's CONTROL access level)
 * sees the devices view-only until she gains control through the disclaimer's dialog; then the
 * permitted-actions cache holds the grant and the devices open for control. The site's owner sets
 * the installer's access level from the devices page's menu; the vendor confirms in the
 * access-level dialog first.
 */
@RunWith(RobolectricTestRunner.class)
public class GainControlTest {

    @Test
    public void devicesAreViewOnlyUntilControlIsGained() throws Exception {
        Ev.logIn();
        HomeAutomationFragment home = Ev.openSmartHome(Ev.BERG);
        LoadControlFragment devices = Ev.page(home, LoadControlFragment.class);
        // Waiting for the row ensures the page's data and the permitted-actions cache are loaded
        // before they are checked.
        assertTrue(Ev.waitFor(() -> Ev.texts(devices.getView()).contains("Pool Pump")));
        assertTrue(PermittedActionsCache.getInstance().isPermitted("AccountHomeAutomationControl"));
        assertFalse(PermittedActionsCache.getInstance().isAccessGranted());
        // The default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the assertion instead of passing it.
        assertTrue("details open view-only", openDetails(devices).getBooleanExtra("VIEW_ONLY_MODE", false));
        Ev.showsWords(home.getView());

        Ev.gainControl(home);
        Ev.settle();

        assertTrue(PermittedActionsCache.getInstance().isAccessGranted());
        // Here the default is true, for the same reason: only an explicit false passes.
        assertFalse("details open for control", openDetails(devices).getBooleanExtra("VIEW_ONLY_MODE", true));
    }

    @Test
    public void ownerSetsTheLevelTheInstallerThenHas() throws Exception {
        LoadControlFragment devices = devicesOf("jonas.berg@example.com", "Jonas#2024");
        configureAccess(devices);
        ConfigureHomeAutomationAccessLevelActivity configure = Ev.open(devices.getActivity(), ConfigureHomeAutomationAccessLevelActivity.class);
        Spinner level = configure.findViewById(R.id.ha_config_access_level_spinner);
        // Spinner positions follow AccessLevel's ordinal order, and the current level only shows
        // once it has loaded, so the test waits for both visibility and the selection.
        assertTrue("the current level shows", Ev.waitFor(() -> level.isShown() && level.getSelectedItemPosition() == AccessLevel.CONTROL.ordinal()));
        level.setSelection(AccessLevel.VIEW.ordinal());
        Ev.settle();
        configure.findViewById(R.id.ha_config_access_level_button_apply).performClick();
        assertTrue("applied", Ev.waitFor(configure::isFinishing));

        // The owner logs out; the closed site screen leaves no permissions behind (SiteDetailActivity.onDestroy).
        shadowOf(Robolectric.buildActivity(SiteListActivity.class).setup().get()).clickMenuItem(R.id.menu_logout);
        // The next login must not find the owner's grants still cached, so the cache is emptied
        // here.
        PermittedActionsCache.getInstance().clear2();
        // Without arguments logIn signs the default account in again, the same one that saw the
        // devices view-only in the first test.
        Ev.logIn();
        LoadControlFragment installer = Ev.page(Ev.openSmartHome(Ev.BERG), LoadControlFragment.class);
        // The title is looked up by key at run time, so the assertion follows whatever the current
        // translation is.
        String viewOnly = TranslationManager.getInstance().getString("API_Smart_Home_Installer_View_Only_Permission_Title__max_40");
        assertTrue("the installer's page is view-only", Ev.waitFor(() -> Ev.texts(installer.getView()).contains(viewOnly)));
    }

    @Test
    public void vendorConfirmsInTheDialogBeforeConfiguringAccess() throws Exception {
        LoadControlFragment devices = devicesOf("maya.ortiz@example.com", "Ortiz#32");
        configureAccess(devices);
        // For this account the menu item starts the dialog, not the configuration screen; Ev.open
        // fails if the order is otherwise.
        HomeAutomationAccessLevelDialogActivity dialog = Ev.open(devices.getActivity(), HomeAutomationAccessLevelDialogActivity.class);
        dialog.findViewById(R.id.confirm_view).performClick();
        // Handing the confirmed dialog's result back is what makes the page start the
        // configuration screen, which the last line then requires.
        Ev.giveBack(devices.getActivity(), dialog);
        Ev.open(devices.getActivity(), ConfigureHomeAutomationAccessLevelActivity.class);
    }

    /** The owner's level change stays with this test. */
    @After
    public void reseed() {
        StandInServer.stop();
    }

    /**
     * devicesOf logs in with the given account and waits until the devices are listed, so the
     * page's menu is built from loaded data.
     */
    private static LoadControlFragment devicesOf(String email, String password) throws Exception {
        Ev.logIn(email, password);
        LoadControlFragment devices = Ev.page(Ev.openSmartHome(Ev.BERG), LoadControlFragment.class);
        assertTrue(Ev.waitFor(() -> Ev.texts(devices.getView()).contains("Pool Pump")));
        return devices;
    }

    /** Taps the devices page's access-level menu item, once the menu the page builds shows it. */
    private static void configureAccess(LoadControlFragment devices) {
        // A PopupMenu provides an empty Menu that onCreatePanelMenu fills as the options menu
        // would be filled, so the item's visibility can be checked before tapping it;
        // clickMenuItem on its own would not show whether the user could see the item.
        Menu menu = new PopupMenu(devices.getActivity(), devices.getView()).getMenu();
        devices.getActivity().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue("the menu offers the access level", menu.findItem(R.id.menu_configure_access).isVisible());
        shadowOf(devices.getActivity()).clickMenuItem(R.id.menu_configure_access);
    }

    /**
     * openDetails taps the row and returns the intent it started, without building the details
     * screen; each call consumes its own intent, so the two calls in the first test read separate
     * taps.
     */
    private static Intent openDetails(LoadControlFragment devices) throws Exception {
        assertTrue(Ev.waitFor(() -> Ev.row(devices.getView(), "Pool Pump") != null));
        Ev.row(devices.getView(), "Pool Pump").performClick();
        Intent started = shadowOf(devices.getActivity()).getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null
                && LoadControlDeviceDetailsActivity.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }
}
