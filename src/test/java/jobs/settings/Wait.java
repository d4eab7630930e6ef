package jobs.settings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.evnelio.common.ui.activities.LoginActivity;
import com.solaregde.apps.monitoring.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.AppServerSettings;

/** Runs the main looper until the app reaches a state (the network calls are real HTTP). */
final class Wait {

    private Wait() {
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for: " + what);
    }

    /** The next activity started whose class is the given one (skipping others), or null. */
    static Intent started(Class<?> activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (activity.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Logs in on the login screen as the user would; returns the intent the app started after it. */
    static Intent loggedIn(String email, String password, Class<?> next) throws InterruptedException {
        AppServerSettings.pointAppAtStandIn(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_field)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] found = new Intent[1];
        until(next.getSimpleName() + " started", () -> (found[0] = started(next)) != null);
        return found[0];
    }
}
