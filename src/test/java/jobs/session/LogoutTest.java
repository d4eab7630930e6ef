/*
 * Checks both ways back to the login screen, and their effect on the session cookie and on the
 * server's push-token list. One test logs out from the menu and waits for the token registered at
 * login to leave the server's list. The other ends the session at the server with a direct request
 * and then opens the site list, whose calls meet the ended session. In both, the login intent must
 * carry arg_close_on_back.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Cookie;

import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dashboard.charts3.SessionCookieStore;
import server.StandInServer;

/**
 * Log out from the site list menu, or by a session the server no longer knows: back to the login screen.
 * The login registers this installation's push token at the server, the logout deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutMenuReturnsToTheLoginScreen() throws Exception {
        Intent intent = Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();
        assertTrue(SessionCookieStore.getInstance().hasSessionCookie());
        // The installation's current push token, used to check the server's list before and after
        // logout.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The test treats the fcm_token_info key in fcm_sp as the sign that registration has
        // finished, and only then checks the server's list.
        Await.until("push token registered", () -> list.getSharedPreferences("fcm_sp", Context.MODE_PRIVATE).contains("fcm_token_info"));
        assertTrue(StandInServer.deviceTokens("anna.berg@example.com").contains(token));

        // clickMenuItem returns whether the item was handled, so an unhandled logout fails here.
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_logout));

        Intent login = Await.started(LoginActivity.class);
        assertNotNull(login);
        assertTrue(login.getBooleanExtra("arg_close_on_back", false));
        assertTrue(list.isFinishing());
        assertFalse(SessionCookieStore.getInstance().hasSessionCookie());
        // The delete is checked by polling the server's list, not just once, so it may complete
        // after the login screen starts.
        Await.until("push token deleted", () -> !StandInServer.deviceTokens("anna.berg@example.com").contains(token));
    }

    @Test
    public void expiredSessionReturnsToTheLoginScreen() throws Exception {
        Intent intent = Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        // the session ends at the server (as by a logout elsewhere); the app still holds its cookie
        endSessionAtServer();
        // Only set up here: the activity's own requests meet the ended session, which sends the
        // app back to login.
        Robolectric.buildActivity(SiteListActivity.class, intent).setup();

        Intent[] login = new Intent[1];
        // Polls, because the login screen starts only after a server call has been refused.
        Await.until("login screen started", () -> (login[0] = Await.started(LoginActivity.class)) != null);
        assertTrue(login[0].getBooleanExtra("arg_close_on_back", false));
        assertFalse(SessionCookieStore.getInstance().hasSessionCookie());
    }

    /**
     * Sends logout with the app's remember-me cookie over a separate HttpURLConnection, so the
     * server ends the session while the app's cookie store stays as it was. getResponseCode sends
     * the request and waits for the answer. If no such cookie is stored, nothing is sent.
     */
    private static void endSessionAtServer() throws Exception {
        for (Cookie cookie : SessionCookieStore.getInstance().loadCookies(RuntimeEnvironment.getApplication())) {
            if (cookie.name().equals("SPRING_SECURITY_REMEMBER_ME_COOKIE")) {
                HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.mainApiUrl() + "logout").openConnection();
                c.setRequestProperty("Cookie", cookie.name() + "=" + cookie.value());
                assertEquals(200, c.getResponseCode());
            }
        }
    }
}
