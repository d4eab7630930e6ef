/*
 * Drives two entry points of the owner app. The first test points the app at StandInServer and
 * writes the server URLs into the preferences file LoginScreenActivity reads. It starts the screen
 * with a launcher intent, submits the seed credentials and polls until an activity is started,
 * expecting SiteListActivity and the login screen finishing. The second builds a QR image with
 * ZXing, decodes it with the decoder factory of the screen's own BarcodeView, and feeds the result
 * to the callback the capture manager registered, reaching private fields by reflection; the
 * screen must finish with RESULT_OK and the serial extra.
 */
package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import app.login.LoginScreenActivity;
import com.evnelio.common.registration.SignUpScanSerialActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Decoder;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import core.AccountLimitState;
import core.ViewIds;
import server.AppServerSettings;
import server.StandInServer;

/**
 * The home-owner login screen (started as a launcher would start it) logs the seed
 * owner in; the serial scanner's own decoder reads a QR image and the serial is returned.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeOwnerLoginTest {

    @Test
    public void homeOwnerLoginScreenLogsTheSeedUserInAndOpensTheSiteList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServerSettings.pointAppAtStandIn(app);
        // LoginScreenActivity reads its URLs from its own getPreferences file.
        String local = LoginScreenActivity.class.getName();
        String prefix = app.getPackageName() + ".";
        // Activity.getPreferences names its file after the local class name, so the package prefix
        // is stripped when the class name starts with it. For example, class
        // com.x.app.login.LoginScreenActivity in package com.x.app gives
        // app.login.LoginScreenActivity; otherwise the full name is kept.
        String file = local.startsWith(prefix) ? local.substring(prefix.length()) : local;
        AccountLimitState keys = AccountLimitState.getInstance();
        // commit writes synchronously, so the URLs are stored before the activity reads them
        // during setup.
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(keys.getApiUrlKey(), StandInServer.mainApiUrl())
                .putString(keys.getHaUrlKey(), StandInServer.homeAutomationUrl())
                .putString(keys.getServicesUrlKey(), StandInServer.servicesUrl())
                .commit();

        // Built as a launcher builds it: ACTION_MAIN, CATEGORY_LAUNCHER and a new-task flag.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LoginScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start and resume, so the input fields exist to be filled.
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class, launch).setup().get();
        ((EditText) login.findViewById(ViewIds.email_input)).setText("anna.berg@example.com");
        ((EditText) login.findViewById(ViewIds.password_input)).setText("Sunny#2024");
        login.findViewById(ViewIds.login_button).performClick();

        Intent next = null;
        // The login answer arrives later, so each pass idles the main looper and sleeps 50 ms, up
        // to 200 passes (about 10 seconds). The loop stops once peekNextStartedActivity sees an
        // intent; peek does not consume it.
        for (int i = 0; i < 200 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = shadowOf(app).peekNextStartedActivity();
        }
        assertNotNull("nothing started after login", next);
        assertEquals(SiteListActivity.class.getName(), next.getComponent().getClassName());
        // Finishing shows the login screen closed itself after starting the list.
        assertTrue(login.isFinishing());
    }

    @Test
    public void aQrImageDecodedByTheScannerIsReturnedAsTheSerial() throws Exception {
        SignUpScanSerialActivity activity = Robolectric.buildActivity(SignUpScanSerialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpScanSerialActivity.class)).setup().get();
        // The decorated view wraps the BarcodeView that holds both the decoder factory and the
        // result callback.
        BarcodeView scanner = ((DecoratedBarcodeView) activity.findViewById(ViewIds.barcode_view)).getBarcodeView();

        // The QR image, rendered to pixels and read by the decoder the screen set on its scanner.
        BitMatrix qr = new QRCodeWriter().encode("WIFI:S:EV-1234;SN:7E2423-012345678-14;", BarcodeFormat.QR_CODE, 200, 200);
        // The loops use the matrix's own width and height rather than the requested 200 by 200.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Each set module becomes opaque black and each clear one opaque white, stored row
                // by row at index y * width + x, the layout RGBLuminanceSource reads.
                pixels[y * qr.getWidth() + x] = qr.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // Taking the decoder from the scanner's own factory means the image is read with the
        // formats the screen configured.
        Decoder decoder = scanner.getDecoderFactory().createDecoder(new HashMap<DecodeHintType, Object>());
        Result decoded = decoder.decode(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels));

        // The scanner hands its result to the callback the capture manager registered on resume.
        // Its beep is silenced: closing the sound's file descriptor needs java.io opened to
        // Robolectric, which this JVM doesn't do.
        Field captureField = SignUpScanSerialActivity.class.getDeclaredField("captureManager");
        // The capture manager and its beep manager are private fields, so reflection is needed to
        // reach them.
        captureField.setAccessible(true);
        Field beepField = CaptureManager.class.getDeclaredField("beepManager");
        beepField.setAccessible(true);
        ((BeepManager) beepField.get(captureField.get(activity))).setBeepEnabled(false);
        // BarcodeView keeps its callback privately; calling it directly delivers a result without
        // a camera.
        Field callbackField = BarcodeView.class.getDeclaredField("callback");
        callbackField.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) callbackField.get(scanner);
        // The result carries only the decoded Result; the source image argument is null.
        callback.barcodeResult(new BarcodeResult(decoded, null));
        // Idling runs any work the callback posted, such as setting the result and finishing.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra holds only the serial part of the QR text, as the screen extracts it.
        assertEquals("12345678-14", shadowOf(activity).getResultIntent().getStringExtra("request_serial"));
    }
}
