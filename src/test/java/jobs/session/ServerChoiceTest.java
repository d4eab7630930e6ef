/*
 * Exercises the login screen's server picker against a local StandInServer. Before each test the
 * server is started, its services URL is stored in the login settings, and the login activity is
 * built. chooseCustomHost reaches the picker through repeated logo taps, selects "Custom" and
 * types a host into the follow-up dialog. The tests then read MONITORING_ENVIRONMENT_KEY from the
 * same SharedPreferences file to see whether the choice was stored. One test binds the server to a
 * free loopback address on port 8080 and logs in through it; the other gives a host with a port
 * and expects a refusal.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * Choosing the server: the login screen's hidden picker, "Custom" with a typed host, points the
 * clients at http://host:8080/apigw/api/ (kept in the setting), and a login then goes there; a host
 * with a port is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {

    private SharedPreferences settings;
    private LoginActivity login;

    @Before
    public void showLoginScreenWithTheDefaultServer() {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // This opens the same preferences file the tests read back, named after LoginActivity. The
        // write below uses commit(), which is synchronous, so the value is stored before the
        // activity is built.
        settings = app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
        // only the services URL (the picker's "Custom" leaves it); the main API stays the default one
        settings.edit().putString("services_server_url", StandInServer.servicesUrl()).commit();
        // Built only after the settings are written, so the screen starts with the services URL
        // already in place.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Eight quick taps on the logo by an internal user open the picker; "Custom", then the host. */
    private void chooseCustomHost(String host) {
        ((EditText) login.findViewById(R.id.username_field)).setText("qa@vendor.example");
        for (int i = 0; i < 8; i++) {
            login.findViewById(R.id.logo_image).performClick();
        }
        // Runs the posted main-looper work so the picker fragment is committed before it is looked
        // up by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("list_dialog");
        assertNotNull("environment picker shown", picker);
        ListView items = ((AlertDialog) picker.getDialog()).getListView();
        // Position of the "Custom" entry in the picker's list. The assertion below checks it, so a
        // reordered list fails there instead of clicking the wrong entry.
        int custom = 14;
        assertEquals("Custom", items.getAdapter().getItem(custom).toString());
        // performItemClick needs a view for the position, so one is built from the adapter for
        // that item.
        items.performItemClick(items.getAdapter().getView(custom, null, items), custom, custom);
        ShadowLooper.idleMainLooper();

        // The host field sits in a separate dialog, not in the picker fragment, so the most
        // recently shown dialog is taken.
        Dialog hostDialog = ShadowDialog.getLatestDialog();
        ((EditText) hostDialog.findViewById(R.id.custom_ip_field)).setText(host);
        hostDialog.findViewById(R.id.dialog_ok_layout).performClick();
        // Idled so the OK handler's effects, a saved setting or a toast, are visible to the
        // caller.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customServerIsSavedAndUsedForLogin() throws Exception {
        // The stand-in also serves on port 8080 of a loopback address where that port is free
        // (another build beside this one may hold it on another address).
        String host = null;
        for (int n = 1; host == null && n < 255; n++) {
            host = StandInServer.alsoListenOn("127.0.0." + n, 8080) ? "127.0.0." + n : null;
        }
        assertNotNull("port 8080 free on a loopback address", host);

        chooseCustomHost(host);
        assertEquals("http://" + host + ":8080/apigw/api/", settings.getString(LoginActivity.MONITORING_ENVIRONMENT_KEY, null));

        ((EditText) login.findViewById(R.id.username_field)).setText("anna.berg@example.com");
        ((EditText) login.findViewById(R.id.password_field)).setText("Sunny#2024");
        login.findViewById(R.id.login_button).performClick();
        // The login has to succeed through the custom host for the site list to start, so this
        // shows the saved URL was used.
        Await.until("site list started", () -> Await.started(SiteListActivity.class) != null);
    }

    @Test
    public void hostWithAPortIsRefused() {
        // Read before the attempt so the check below can show that the refused host left the
        // setting unchanged, whatever it held.
        String before = settings.getString(LoginActivity.MONITORING_ENVIRONMENT_KEY, null);

        chooseCustomHost("127.0.0.1:9999");

        assertEquals("Please insert a valid IP address", ShadowToast.getTextOfLatestToast());
        assertEquals(before, settings.getString(LoginActivity.MONITORING_ENVIRONMENT_KEY, null));
        // The host dialog stays open after the refusal, leaving the entry for the user to correct.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
