package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evnelio.monitor.MonitorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import server.AppServerSettings;

/**
 * The start: the manifest's Application and launcher Activity under Robolectric, with the
 * stand-in server running and the app pointed at it; leaves target/start/login.png and login.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MonitorApplication);
        AppServerSettings.pointAppAtStandIn(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the Activity through create, start, post-create, resume and visible, so
        // its views are attached and laid out before the capture.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // This runs what start-up posted to the main looper, so the screen is settled when it is
        // saved.
        ShadowLooper.idleMainLooper();

        assertEquals("com.evnelio.common.ui.activities.LoginActivity", launcher.getName());
        Screens.save(activity, "login");
        assertTrue(Screens.visibleTexts(activity).size() > 0);
    }
}
