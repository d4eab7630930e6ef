/*
 * Static helpers the session tests share for waiting on real network work. until() drains the main
 * looper in a polling loop, and started() scans the queue of started-activity intents. loggedIn()
 * drives the login screen and then uses both. texts() reads the visible labels under a view.
 */
package jobs.session;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelio.common.ui.activities.LoginActivity;
import com.solaregde.apps.monitoring.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.AppServerSettings;

/** Runs the main looper until the app reaches a state (the network calls are real HTTP). */
public final class Await {

    private Await() {
    }

    /**
     * Polls for up to 10 s of wall-clock time. Before each check it runs the main looper's pending
     * work, and between checks it sleeps 50 ms so background responses can arrive. On timeout it
     * fails with the given description.
     */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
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
    public static Intent started(Class<?> activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Each call removes one intent from the queue, so intents of other classes are discarded,
        // not kept for later callers. An intent with no component never matches.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (activity.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Logs in on the login screen as the user would; returns the intent the app started after it. */
    public static Intent loggedIn(String email, String password, Class<?> next) throws InterruptedException {
        AppServerSettings.pointAppAtStandIn(RuntimeEnvironment.getApplication());
        // Built after the server setting, so the screen starts with it already in place.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_field)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] found = new Intent[1];
        // A lambda can capture only effectively final locals, so the one-element array holds the
        // match. started() consumes the intent, so it must be kept on the first match.
        until(next.getSimpleName() + " started", () -> (found[0] = started(next)) != null);
        return found[0];
    }

    /** The texts of the shown TextViews under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown is false when the view or any ancestor is hidden or detached, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty labels are left out. Children are visited depth first in index order, so the list
        // follows the layout's order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
