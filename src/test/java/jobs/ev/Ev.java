/*
 * Adds two Robolectric steps to Home for screens started by another screen. open builds the
 * activity a host has just started from that exact intent and records the pair, and giveBack uses
 * the recorded intent to deliver the screen's result to its host. giveBack therefore only works
 * for a screen that open built.
 */
package jobs.ev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import jobs.home.Home;

/** The smart-home way in of jobs.home.Home, with the two steps the EV screens add. */
final class Ev extends Home {

    /**
     * All members are static, so the class is never instantiated.
     */
    private Ev() {
    }

    /** The screen the host's last tap started (must be of the given class), built from the very intent. */
    static <A extends Activity> A open(Activity host, Class<A> screenClass) {
        // getNextStartedActivity removes the intent from the host's queue, so each started screen
        // can be opened only once.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started == null || !screenClass.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + screenClass.getSimpleName() + " but started " + started);
        }
        // setup runs the full create, start and resume sequence, so the returned screen is visible
        // and laid out.
        A screen = Robolectric.buildActivity(screenClass, started).setup().get();
        STARTED.put(screen, started);
        return screen;
    }

    /**
     * Keyed by screen instance; giveBack looks up the starting intent here, and a screen not built
     * by open yields null.
     */
    private static final java.util.Map<Activity, Intent> STARTED = new java.util.HashMap<>();

    /** Hands the finished screen's result back to the host that started it. */
    static void giveBack(Activity host, Activity screen) {
        // receiveResult matches the intent against the host's pending start to find its request
        // code, which is why the original intent must be passed back rather than a new one.
        shadowOf(host).receiveResult(STARTED.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Idling the main looper lets any work that onActivityResult posted run before the caller
        // continues.
        ShadowLooper.idleMainLooper();
    }
}
