/*
 * Checks the serial-number screen and the serial rules behind it. open() starts a fresh screen
 * from a plain intent, and typeAndSubmit() walks the typed-entry path: show the entry view, type,
 * wait out the field's animation, tap the bottom Done button, then drain the main looper so the
 * outcome is settled. The tests cover a wrong checksum, the input mask, the static checks in
 * QrCodeUtils and a scanned payload whose serial fails. VerifyEmailTest reuses typeAndSubmit to
 * get past this screen.
 */
package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelio.common.registration.SignUpScanSerialActivity;
import com.evnelio.common.utils.QrCodeUtils;
import com.google.zxing.BarcodeFormat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import core.ViewIds;

/**
 * The serial screen SignUpActivity opens (no extras). A serial is 9 hex digits, a dash and a
 * checksum: the low byte of the sum of the last 8 digits' bytes (12+34+56+78 = 0x114 -> "14").
 */
@RunWith(RobolectricTestRunner.class)
public class ScanSerialTest {

    /**
     * Runs the activity through create, start and resume with an explicit intent that carries no
     * extras, so each test gets its own screen.
     */
    private static SignUpScanSerialActivity open() {
        return Robolectric.buildActivity(SignUpScanSerialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpScanSerialActivity.class)).setup().get();
    }

    /** Types the serial on the screen's "type it in" page and taps Done. */
    static void typeAndSubmit(SignUpScanSerialActivity activity, String serial) {
        // Tapping the manual link switches the screen to typed entry. The field is then looked up
        // inside enter_serial_view, not from the activity root.
        activity.findViewById(ViewIds.manual_serial_tv).performClick();
        View entry = activity.findViewById(ViewIds.enter_serial_view);
        EditText field = entry.findViewById(ViewIds.SERIAL_EDIT_TEXT);
        field.setText(serial);
        // Puts the cursor after the last character, where real typing would leave it.
        field.setSelection(field.length());
        // The user taps Done a moment later: the field's error fade-out has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(ViewIds.bottomActionView).findViewById(ViewIds.PRIMARY_BUTTON).performClick();
        // Runs whatever the click posted, such as the result or the error display, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTypedSerialWithAWrongChecksumShowsAnErrorAndStays() {
        SignUpScanSerialActivity activity = open();
        // The digits 12+34+56+78 give checksum 14, so 15 fails and the screen keeps running with
        // its error text shown.
        typeAndSubmit(activity, "012345678-15");
        assertFalse(activity.isFinishing());
        TextView error = activity.findViewById(ViewIds.enter_serial_view).findViewById(ViewIds.ERROR_TEXT);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(error.getText().toString().isEmpty());
    }

    @Test
    public void typedDigitsFillTheMaskAroundTheDashAndAnUnfinishedSerialIsRefused() {
        SignUpScanSerialActivity activity = open();
        activity.findViewById(ViewIds.manual_serial_tv).performClick();
        EditText field = activity.findViewById(ViewIds.enter_serial_view).findViewById(ViewIds.SERIAL_EDIT_TEXT);
        View done = activity.findViewById(ViewIds.bottomActionView).findViewById(ViewIds.PRIMARY_BUTTON);
        // Each character is inserted at the cursor one at a time, as a keyboard would, so the mask
        // can replace one X placeholder per key.
        for (char c : "0123".toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
        // After four digits, the five remaining digit slots and both checksum slots still show X,
        // and the dash stays fixed.
        assertEquals("0123XXXXX-XX", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        done.performClick();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.enter_serial_view).findViewById(ViewIds.ERROR_TEXT).getVisibility());

        // Five more digits finish the first part, and the mask steps over the dash, so 1 and 4
        // land in the checksum slots.
        for (char c : "4567814".toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
        assertEquals("012345678-14", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        done.performClick();
        // A valid entry finishes with a result intent that holds the serial under request_serial,
        // exactly as the field shows it.
        assertEquals("012345678-14", shadowOf(activity).getResultIntent().getStringExtra("request_serial"));
    }

    @Test
    public void serialRulesWeekChecksumAndParts() {
        // The full form is a six-character prefix, a dash, nine digits, a dash and the checksum;
        // this one passes.
        assertTrue(QrCodeUtils.isValidSerialNumber("7E2423-012345678-14"));
        // This serial and the next differ from the valid one only in the prefix's third and fourth
        // characters, and both are refused.
        assertFalse(QrCodeUtils.isValidSerialNumber("7E0023-012345678-14"));
        assertFalse(QrCodeUtils.isValidSerialNumber("7E5423-012345678-14"));
        assertFalse(QrCodeUtils.isValidSerialNumber("7E2423-012345678-15"));
        // Eight digits instead of nine here, and no prefix at all on the next line: both are
        // refused even with checksum 14.
        assertFalse(QrCodeUtils.isValidSerialNumber("7E2423-12345678-14"));
        assertFalse(QrCodeUtils.isValidSerialNumber("012345678-14"));
        // A QR code's serial must also carry a supported product code (digits 2-3 of the address).
        assertTrue(QrCodeUtils.isValidQrCode("7E2423-063456789-98"));
        assertFalse(QrCodeUtils.isValidQrCode("7E2423-012345678-14"));
    }

    @Test
    public void aScannedCodeWithABadSerialShowsTheInvalidSerialDialog() {
        SignUpScanSerialActivity activity = open();
        // A payload whose SN field fails the checksum: the screen stays open and shows a dialog
        // instead of returning a result.
        activity.onBarcodeResult("WIFI:S:EV-1234;SN:7E2423-012345678-15;", BarcodeFormat.QR_CODE);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
