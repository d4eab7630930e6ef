package jobs.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.charts3.SessionCookieStore;

/** J5 log out from the site list menu: back to the login screen, session gone. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutMenuReturnsToTheLoginScreen() throws Exception {
        Intent intent = Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();
        assertTrue(SessionCookieStore.getInstance().hasSessionCookie());

        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_logout));

        Intent login = Await.started(LoginActivity.class);
        assertNotNull(login);
        assertTrue(login.getBooleanExtra("arg_close_on_back", false));
        assertTrue(list.isFinishing());
        assertFalse(SessionCookieStore.getInstance().hasSessionCookie());
    }
}
