/*
 * Checks that the API debugger sheet opens on volume up then volume down only while
 * NorvoMex.debuggerActive is set, and that it lists a response its interceptor recorded. The
 * response comes from an OkHttp client whose second interceptor answers 404 itself, so no request
 * reaches a network. The static flags are switched inside the test and restored in releaseBuild.
 */
package jobs.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.evnelio.common.ui.activities.LoginActivity;
import com.solaregde.apps.monitoring.R;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import api.NorvoMex;
import server.AppServerSettings;

/** API debugger: volume up + down within 500 ms on the login screen open NorvoMex's sheet, in a debug build only. */
@RunWith(RobolectricTestRunner.class)
public class DebuggerTest {

    @After
    public void releaseBuild() {
        // The flags are static, so they are reset after every test to keep the sheet off in later
        // tests.
        NorvoMex.debuggerActive = false;
        NorvoMex.errorGeneratorActive = true;
    }

    @Test
    public void volumeUpAndDownOpenTheSheetWithTheCapturedResponses() throws Exception {
        AppServerSettings.pointAppAtStandIn(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // a response the debugger's interceptor captured
        new OkHttpClient.Builder().addInterceptor(new NorvoMex()).addInterceptor(chain ->
                new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(404).message("answer")
                        .body(ResponseBody.create(null, "")).build())
                .build().newCall(new Request.Builder().url("http://127.0.0.1/api/sites").build()).execute();

        // Both keys are pressed while the flag is still off, so no sheet may be added.
        pressVolumeKeys(login); // a release build: nothing opens
        assertNull(sheet(login));

        NorvoMex.debuggerActive = true; // as a developer's build sets it
        // With the error generator off, its switch should show unchecked, which the assertion
        // below reads from the sheet.
        NorvoMex.errorGeneratorActive = false;
        pressVolumeKeys(login);
        View sheet = sheet(login).getView();
        assertTrue(((SwitchCompat) sheet.findViewById(R.id.norvo_interceptor_switch)).isChecked());
        assertFalse(((SwitchCompat) sheet.findViewById(R.id.norvo_error_switch)).isChecked());
        List<String> rows = Await.texts(sheet.findViewById(R.id.norvo_list));
        // The row texts go into the failure message, to show what the sheet actually listed.
        assertTrue(rows.toString(), rows.contains("GET 404") && rows.contains("http://127.0.0.1/api/sites"));
    }

    private static void pressVolumeKeys(LoginActivity login) {
        // The event times 10 000 and 10 300 ms are 300 ms apart, inside the 500 ms window for the
        // pair.
        login.dispatchKeyEvent(new KeyEvent(10_000, 10_000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        login.dispatchKeyEvent(new KeyEvent(10_300, 10_300, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        // Drains the main looper so any sheet the key pair shows is added before the lookup.
        ShadowLooper.idleMainLooper();
    }

    private static Fragment sheet(LoginActivity login) {
        // Null when no fragment was added under this tag, which is what the release-build check
        // expects.
        return login.getSupportFragmentManager().findFragmentByTag("NorvoMexSheet");
    }
}
