/*
 * Covers the login screen's outcomes against the server. Valid credentials and the demo button
 * start the site list and finish the login screen. A wrong password shows the failure text and
 * starts nothing, and empty fields get field errors with no progress shown. Each test gets a fresh
 * screen in showLoginScreen, which closeLoginScreen takes through its full lifecycle afterwards.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelio.common.ui.activities.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.AppServerSettings;

/** Log in with e-mail and password; demo login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application app;
    private ActivityController<LoginActivity> screen;
    private LoginActivity login;

    @Before
    public void showLoginScreen() {
        app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the screen is created with the server settings
        // already in place.
        AppServerSettings.pointAppAtStandIn(app);
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        login = screen.get();
    }

    /** A screen left started stays on the (static) event bus and would take the next test's login. */
    @After
    public void closeLoginScreen() {
        // Takes the screen through pause and stop before destroy, in the order the system would
        // use.
        screen.pause().stop().destroy();
    }

    private void typeCredentials(String email, String password) {
        ((EditText) login.findViewById(R.id.username_field)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
    }

    private boolean siteListStarted() {
        // peekNextStartedActivity leaves the intent in the queue, so each repeated check inside
        // Await.until sees the same start.
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && SiteListActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void emailAndPasswordOpenTheSiteList() throws Exception {
        typeCredentials("anna.berg@example.com", "Sunny#2024");
        login.findViewById(R.id.login_button).performClick();

        // The login answer comes from the server over HTTP, so the test polls instead of asserting
        // right after the click.
        Await.until("site list started", this::siteListStarted);
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        typeCredentials("anna.berg@example.com", "wrong-password");
        login.findViewById(R.id.login_button).performClick();

        TextView error = login.findViewById(R.id.error_text);
        // The error appears only after the server refuses, hence the wait on its visibility.
        Await.until("error shown", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_failed), error.getText().toString());
        assertFalse(login.isFinishing());
        // Nothing was started: peek returns null when the queue is empty.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreAskedForAndNothingIsSent() throws Exception {
        typeCredentials("", "");
        login.findViewById(R.id.login_button).performClick();

        assertEquals(login.getString(R.string.username_required),
                ((TextInputLayout) login.findViewById(R.id.username_layout)).getError().toString());
        assertEquals(login.getString(R.string.password_required),
                ((TextInputLayout) login.findViewById(R.id.password_layout)).getError().toString());
        // The progress layout stays gone, which shows no login was begun for empty input.
        assertEquals(View.GONE, login.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void demoButtonOpensTheSiteList() throws Exception {
        // No credentials are typed; the demo button is the whole input.
        login.findViewById(R.id.demo_button).performClick();

        Await.until("site list started", this::siteListStarted);
        assertTrue(login.isFinishing());
    }
}
