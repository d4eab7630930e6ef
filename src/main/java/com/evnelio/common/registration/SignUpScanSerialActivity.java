/*
 * Lets the user supply a device serial number, either by scanning a QR or Data Matrix code or by
 * typing it, and returns it to the caller. A ViewSwitcher holds the scanner as child 0 and the
 * typed-entry form as child 1. setManualEntry flips between them and pauses or resumes
 * CameraController to match. Scanned and typed results are delivered by onBackPressed, which reads
 * scannedSerial and chooses RESULT_OK with the serial or RESULT_CANCELED. The flags
 * errorDialogShowing and cameraAllowed keep onResume from restarting the camera while the error
 * dialog is open or after permission was denied.
 */
package com.evnelio.common.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.evnelio.common.models.BottomSheetPageData;
import com.evnelio.common.models.QRData;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.BottomSheetPagerDialog;
import com.evnelio.common.utils.QrCodeUtils;
import com.evnelio.common.views.BottomActionView;
import com.evnelio.common.views.EnterSerialView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dashboard.charts3.TranslationManager;

import listeners.BottomActionListener;

import scanner.CameraController;

import core.AppContextHolder;
import core.ColorIds;
import res.DrawableRes;
import res.LayoutRes;
import core.ViewIds;

import barcode.BarcodeListener;

/**
 * Screen for scanning / manually entering a serial #
 * <p>
 * Caller can pass the "is_start_on_manual" extra to start out on the manual entry screen
 * <p>
 * When a serial # is scanned or entered we return RESULT_OK with the serial stored in the "request_serial" extra.
 */
public class SignUpScanSerialActivity extends AppCompatActivity implements BarcodeListener, View.OnClickListener {
    private CameraController captureManager;
    private DecoratedBarcodeView barcodeView;
    /**
     * Checked by onBarcodeResult, which rejects results while it is true; onActivityResult resets
     * it to false.
     */
    private boolean scanLocked = false;
    /**
     * True while the typed-entry page is shown; onResume and the Up button read it.
     */
    private boolean inManualEntry = false;
    /**
     * Set from the is_start_on_manual extra; when it is true, Up leaves the screen instead of
     * going back to the scanner.
     */
    private boolean startOnManual = false;
    private boolean torchOn = false;
    private ViewSwitcher viewSwitcher;
    private ImageView torchButton;
    private EnterSerialView serialEntryView;
    /**
     * The value onBackPressed hands back; null or empty means the caller gets RESULT_CANCELED.
     */
    private String scannedSerial;

    private View anchorView;
    private BottomSheetPagerDialog helperSheet;
    private BottomActionView bottomActionView;


    /**
     * Cleared when a camera permission request comes back denied, after which onResume no longer
     * touches the camera.
     */
    private boolean cameraAllowed = true;


    /**
     * Raised while the invalid-serial dialog is open so that onResume does not restart decoding
     * behind it; both ways of closing the dialog lower it.
     */
    private Boolean errorDialogShowing = false;

    /**
     * Picks a black-title toolbar and a yellow status bar for the homeowner package, or a
     * white-title toolbar otherwise. The stub's layout must be set before inflate, and the toolbar
     * exists only after inflation, so the lookup for it comes afterwards.
     */
    private void setupToolbar() {
        String packageName = AppContextHolder.getInstance().getContext().getPackageName();
        boolean isHomeOwnerApp = packageName.equals("com.evnelio.homeowner");
        ViewStub toolbarStub = findViewById(ViewIds.toolbar_stub);
        if (isHomeOwnerApp) {
            toolbarStub.setLayoutResource(LayoutRes.toolbar_up_black_title);
            final Window window = getWindow();
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, ColorIds.yellow));
        } else {
            toolbarStub.setLayoutResource(LayoutRes.toolbar_up_wht_title);
        }
        toolbarStub.inflate();
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(isHomeOwnerApp ? ColorIds.black : ColorIds.white));
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Return the given serial # to the caller
     *
     * @param serialNumber to return
     */
    private void finishWithSerial(String serialNumber) {
        // Storing the serial first lets onBackPressed put it in the result.
        scannedSerial = serialNumber;
        onBackPressed();

    }

    private void pauseCapture() {

        // The null check makes pause and resume do nothing until onCreate has created
        // captureManager.
        if (captureManager != null) {
            captureManager.onPause();
        }
    }

    private void resumeCapture() {

        if (captureManager != null) {
            captureManager.onResume();
            captureManager.decode();
        }
    }

    /**
     * Shows the invalid-serial message. Whether the dialog closes by OK or by being cancelled, the
     * flag is lowered and capture resumes once the user has seen the message.
     */
    private void showInvalidSerialDialog() {
        errorDialogShowing = true;
        new AlertDialog.Builder(SignUpScanSerialActivity.this)
                .setMessage(Html.fromHtml("<font color='#FF9900'>" + TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Validation_Serial_Number__MAX_100") + "</font>"))
                .setPositiveButton(Html.fromHtml("<font color='#000'>" + TranslationManager.getInstance().translate("API_OK") + "</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errorDialogShowing = false;
                        resumeCapture();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        errorDialogShowing = false;
                        resumeCapture();

                    }
                })
                .create().show();

    }


    /**
     * Switches the page, records the mode and rebuilds the options menu, then stops the camera for
     * typed entry or restarts it for scanning.
     */
    private void setManualEntry(boolean isManual) {
        viewSwitcher.setDisplayedChild(isManual ? 1 : 0);
        inManualEntry = isManual;
        supportInvalidateOptionsMenu();

        if (isManual) {
            pauseCapture();
        } else {
            resumeCapture();
        }

    }

    private void toggleTorch() {
        // Nothing happens without camera permission and a flash, or before the barcode view
        // exists. torchOn flips only after these checks pass, so it and the icon stay in step with
        // the torch.
        if (UiUtils.checkCameraPermission(this) && UiUtils.hasCameraFlash(this)) {
            if(barcodeView==null || barcodeView.getBarcodeView()==null){
                return;
            }
            torchOn = !torchOn;
            barcodeView.getBarcodeView().setTorch(torchOn);
            torchButton.setImageResource(torchOn ? DrawableRes.torch_on : DrawableRes.torch_off);
        }
    }

    /**
     * Any earlier help sheet is destroyed before a new one is built. The new sheet is sized from
     * the container's height and resumes capture when it is dismissed.
     */
    public void showSerialHelp() {
        if (helperSheet != null) {
            helperSheet.onDestroy();
        }
        ArrayList<BottomSheetPageData> pages = new ArrayList<>();
        BottomSheetPageData page = new BottomSheetPageData("", DrawableRes.virtual_serial);
        pages.add(page);


        helperSheet = BottomSheetPagerDialog.newInstance(anchorView.getHeight(), pages);
        helperSheet.setCallback(new BottomSheetPagerDialog.PagerSheetCallback() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismissed() {
                resumeCapture();
            }
        });
        helperSheet.show(getSupportFragmentManager(), "serial_helper_dialog_fragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 with RESULT_OK and non-null data forwards the child's request_serial
        // extra as this screen's result.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            finishWithSerial(data.getStringExtra("request_serial"));
        }

        // Reset whatever the outcome, so that results are accepted again after coming back from
        // another screen.
        scanLocked = false;
    }

    @Override
    public void onBackPressed() {

        Intent data = new Intent();
        // TextUtils.isEmpty treats null and "" alike, so a scan that left scannedSerial empty is
        // reported as RESULT_CANCELED.
        if (!TextUtils.isEmpty(scannedSerial)) {

            data.putExtra("request_serial", scannedSerial);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The help link returns at once; the torch and manual-entry checks below are independent
        // ifs.
        if (viewId == ViewIds.serial_help_text) {
            showSerialHelp();
            return;
        }

        if (viewId == ViewIds.torch_view) {
            toggleTorch();
        }


        /**
         * When clicked on the link to write the serial number
         */
        if (viewId == ViewIds.manual_serial_tv) {
            setManualEntry(true);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_scan_serial_signup);
        if (getIntent() != null) {
            // Read before setManualEntry runs at the end of onCreate, where it picks the first
            // page.
            startOnManual = getIntent().getBooleanExtra("is_start_on_manual", false);
        }

        setupToolbar();

        TextView mainTitle = findViewById(ViewIds.scan_serial_initial_title);


        TextView serialHelpText = findViewById(ViewIds.serial_help_text);
        TextView manualSerialText = findViewById(ViewIds.manual_serial_tv);

        TextView writeSerialMainTitle = findViewById(ViewIds.write_serial_title);
        TextView informationText = findViewById(ViewIds.information_title);
        TextView serialTitle = findViewById(ViewIds.serial_input_title);
        TextView serialSubTitle = findViewById(ViewIds.number_of_digits);
        bottomActionView = findViewById(ViewIds.bottomActionView);

        torchButton = findViewById(ViewIds.torch_view);
        viewSwitcher = findViewById(ViewIds.serial_view_switcher);
        barcodeView = findViewById(ViewIds.barcode_view);
        serialEntryView = findViewById(ViewIds.enter_serial_view);

        anchorView = findViewById(ViewIds.container);

        barcodeView.setStatusText("");
        barcodeView.getViewFinder().setVisibility(View.GONE);

        // Limits decoding to QR and Data Matrix codes; the factory is set only if the inner
        // barcode view exists.
        List<com.google.zxing.BarcodeFormat> list = Arrays.asList(com.google.zxing.BarcodeFormat.QR_CODE, com.google.zxing.BarcodeFormat.DATA_MATRIX);
        if (barcodeView.getBarcodeView() != null) {
            barcodeView.getBarcodeView().setDecoderFactory(new com.journeyapps.barcodescanner.DefaultDecoderFactory(list));
        }
        // CameraController gets this activity as its BarcodeListener, so decoded codes arrive in
        // onBarcodeResult. initializeFromIntent also receives the state that onSaveInstanceState
        // stored.
        captureManager = new CameraController(this, barcodeView, this);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);

        manualSerialText.setOnClickListener(this);
        serialHelpText.setOnClickListener(this);
        torchButton.setOnClickListener(this);


        bottomActionView.setViewListener(new BottomActionListener() {
            @Override
            public void onPrimaryClick() {
                // A typed serial that fails validateInput keeps the user on the form; a valid one
                // is returned through onBackPressed, just like a scanned one.
                if(!serialEntryView.validateInput()){
                    return;
                }
                scannedSerial = serialEntryView.getSerialNumber();
                onBackPressed();
            }
        });

        // Must come after captureManager is created, because showing the scanner page calls
        // resumeCapture.
        setManualEntry(startOnManual);

        mainTitle.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Scan_Serial_Screen_Title__MAX_40"));
        serialHelpText.setText(TranslationManager.getInstance().translate("API_Show_Me_What_To_Scan__MAX_40"));
        manualSerialText.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Type_In_Serial__MAX_40"));


        writeSerialMainTitle.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Type_In_Serial_Screen_Title__MAX_40"));
        informationText.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Type_In_Serial_Screen_Subtitle__MAX_200"));
        serialTitle.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Type_In_Serial_Screen_Serial_Title__MAX_80"));
        serialSubTitle.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Type_In_Serial_Screen_Image_Instructions___MAX_80"));

        bottomActionView.setPrimaryButtonText(TranslationManager.getInstance().translate("API_Done"));


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (captureManager != null) {
            captureManager.onDestroy();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Up from typed entry goes back to the scanner unless the screen was opened on typed
        // entry. super.onBackPressed bypasses the override above, so that path attaches no serial.
        if (id == android.R.id.home) {
            UiUtils.hideKeyboardFor(serialEntryView);
            if (startOnManual) {
                super.onBackPressed();
            } else if (inManualEntry) {
                setManualEntry(false);
            } else {
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCapture();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 56 is handled. Any denied entry clears both flags; an empty result
        // array leaves allPermissionGranted true, so capture resumes.
        if (requestCode == 56) {
            boolean allPermissionGranted = true;

            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    allPermissionGranted = false;
                    cameraAllowed = false;
                }
            }
            if (allPermissionGranted) {
                resumeCapture();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera work is skipped on the typed-entry page and after a denial. Without permission
        // capture stays paused; with it, capture resumes unless the error dialog is open.
        if (!inManualEntry && cameraAllowed) {
            if (UiUtils.checkCameraPermission(this)) {

                if (!errorDialogShowing) {
                    resumeCapture();
                }
            } else {
                pauseCapture();
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureManager != null) {
            // Forwards camera state into the bundle that onCreate later passes to
            // initializeFromIntent.
            captureManager.onSaveInstanceState(outState);
        }

    }

    @Override
    public void onBarcodeResult(String result, com.google.zxing.BarcodeFormat format) {
        // A locked scanner or an empty result is also answered with the invalid-serial dialog.
        if (!scanLocked && !TextUtils.isEmpty(result)) {

            // The raw text is parsed into QRData. A null parse, or a serial rejected by
            // isValidSerialNumber, stops here with the dialog.
            QRData qrData = QrCodeUtils.parseWifiConfig(result);

            if (qrData == null || !QrCodeUtils.isValidSerialNumber(qrData.getSerialNumber())) {
                showInvalidSerialDialog();
                return;
            }

            // The raw code is stored by saveQrIfPresent when it is a Firebase link and by saveQr
            // otherwise.
            if (QrCodeUtils.isFirebaseLink(result)) {
                QrCodeUtils.saveQrIfPresent(result);
            } else {
                QrCodeUtils.saveQr(result);
            }
            // Product type "4" also sets the pre-scanned flag in QrCodeUtils.
            if ("4".equals(qrData.getProductType())) {
                QrCodeUtils.setEvsaPreScanned(true);
            }

            // Keeps the last eight characters of one dash part plus the part after it: two parts
            // use parts 0 and 1, and three parts use parts 1 and 2. For example, "X-AB12345678-09"
            // gives "12345678-09". substring needs the trimmed part to have at least eight
            // characters. Any other part count leaves "", so the caller gets RESULT_CANCELED.
            String at[] = qrData.getSerialNumber().split("-");
            if (at.length == 2) {
                scannedSerial = at[0].substring(at[0].length() - 8) + "-" + at[1];
            } else if (at.length == 3) {
                scannedSerial = at[1].substring(at[1].length() - 8) + "-" + at[2];
            } else {
                scannedSerial = "";
            }
            // Records the decoded format as a Crashlytics custom key before the result is
            // returned.
            String str = "Barcode scanned, Barcode format: " + format;
            FirebaseCrashlytics.getInstance().setCustomKey("Barcode", str);
            onBackPressed();
        } else {
            showInvalidSerialDialog();
        }
    }
}
