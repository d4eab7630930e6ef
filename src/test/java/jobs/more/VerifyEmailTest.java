/*
 * Walks the owner sign-up from the clarification screen to the verify-e-mail screen, building each
 * activity by hand from the intent the previous one started. The serial screen's result is fed
 * back into the sign-up form with receiveResult, the license box is ticked and sign-up is
 * submitted. The test then waits for the verify screen's intent, checks the shown address, and
 * taps resend until the subtitle changes to its resent text.
 */
package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnelio.common.registration.SignUpActivity;
import com.evnelio.common.registration.SignUpScanSerialActivity;
import com.evnelio.common.registration.SignUpVerificationActivity;
import com.evnelio.common.registration.VerifyEmailActivity;
import com.evnelio.common.ui.activities.LoginActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.dashboard.charts3.TranslationManager;
import core.ViewIds;
import server.AppServerSettings;

/**
 * From the sign-up clarification screen an owner signs up with an inverter's serial (Lakeside Cabin, site 2003:
 * 7E2421-063200301-87, typed on the serial screen as 063200301-87), lands on the verify-e-mail screen and asks for the e-mail again (POST
 * registration/resendOwnerEmail), which the server accepts for the pending owner.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyEmailTest {

    @Test
    public void signUpOpensVerifyEmailAndResendIsAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the app's server before any screen is built, so every request from these screens
        // goes to that server.
        AppServerSettings.pointAppAtStandIn(app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // nanoTime gives a new address on every run, so repeated runs never sign up the same
        // address twice.
        String email = "new.owner." + System.nanoTime() + "@example.com";

        // The sign-up clarification screen's "continue" opens the sign-up form.
        SignUpVerificationActivity clarification = Robolectric.buildActivity(SignUpVerificationActivity.class).setup().get();
        clarification.findViewById(ViewIds.continue_link).performClick();
        // getNextStartedActivity removes the intent from the application's queue, so later lookups
        // see only newer starts.
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), form.getComponent().getClassName());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, form).setup().get();
        ((TextView) signUp.findViewById(R.id.first_name_input)).setText("Nora");
        ((TextView) signUp.findViewById(R.id.last_name_input)).setText("Lind");
        ((TextView) signUp.findViewById(R.id.email_input)).setText(email);
        ((TextView) signUp.findViewById(R.id.password_input)).setText("Lakeside#1");
        signUp.findViewById(R.id.scan_serial_link).performClick();
        // Taken from the sign-up activity's own queue, because that activity starts the serial
        // screen for a result.
        Intent scan = shadowOf(signUp).getNextStartedActivity();
        SignUpScanSerialActivity serial = Robolectric.buildActivity(SignUpScanSerialActivity.class, scan).setup().get();
        shadowOf(serial).getNextStartedActivity(); // the camera permission request, left unanswered: the serial is typed
        // Checksum 0x63+0x20+0x03+0x01 = 0x87, so the typed serial passes and the screen returns
        // it.
        ScanSerialTest.typeAndSubmit(serial, "063200301-87");
        // Hands the serial screen's result code and intent to the sign-up form as the answer to
        // the scan request.
        shadowOf(signUp).receiveResult(scan, shadowOf(serial).getResultCode(), shadowOf(serial).getResultIntent());
        ((CheckBox) signUp.findViewById(R.id.license_check)).setChecked(true);
        signUp.findViewById(R.id.sign_up_button).performClick();
        // waitFor polls until the sign-up call has answered and the app has started its next
        // screen. Null means nothing was started in time.
        Intent next = HomeScreenWidgetsTest.waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(next);
        assertEquals(VerifyEmailActivity.class.getName(), next.getComponent().getClassName());

        VerifyEmailActivity verify = Robolectric.buildActivity(VerifyEmailActivity.class, next).setup().get();
        TextView emailView = verify.findViewById(ViewIds.email_tv);
        TextView subtitle = verify.findViewById(ViewIds.subtitle_tv);
        assertEquals(email, emailView.getText().toString());
        // The expected subtitle is the translated text for this key rather than a literal, so it
        // matches whatever the translation holds.
        String resent = TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_Resent_Subtitle__MAX_200");
        // Taps within 5 s of boot (or of the last resend) are ignored; the emulated clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        verify.findViewById(ViewIds.resend_button).performClick();
        // The supplier returns non-null only once the subtitle equals the resent text, so a null
        // result means the subtitle never changed.
        assertNotNull(HomeScreenWidgetsTest.waitFor(() -> resent.contentEquals(subtitle.getText()) ? "" : null));
        assertTrue(emailView.isShown());
    }
}
