/*
 * Collects the owner's details, checks them locally and sends one registration request to the main
 * API. onCreate binds the views and sets every label from TranslationManager. A tap on the sign-up
 * button runs attemptSignUp, which validates, shows the spinner, disables the button and enqueues
 * the call. registerCallback is the only place that undoes that loading state; on a PASSED status
 * it hands the trimmed e-mail to the next screen and finishes. The scan link starts the scanner
 * for a result, and onActivityResult copies the returned serial into the serial field.
 */
package com.evnelio.common.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.ActivationResponse;
import com.evnelio.common.utils.UiUtils;
import com.solaregde.apps.monitoring.R;

import api.CallEnqueuer;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.login.RegistrationRequest;
import login.SignUpModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The system owner's sign-up form (reached from SignUpVerificationActivity's continue link): name,
 * e-mail, password and the serial number of the site's inverter (typed or scanned with
 * SignUpScanSerialActivity). A registration that passes opens VerifyEmailActivity for the e-mail.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that ties the scanner's result back in onActivityResult; any other code is
     * ignored there.
     */
    private static final int REQUEST_SERIAL = 2;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText serialInput;
    private CheckBox licenseCheck;
    private TextView errorView;
    private Button signUpButton;
    private View contentView;
    private ProgressBar progressBar;

    /**
     * Held in a field so every attempt reuses one callback. Both paths hide the spinner and
     * re-enable the button that attemptSignUp disabled.
     */
    private final Callback<ActivationResponse> registerCallback = new Callback<ActivationResponse>() {
        @Override
        public void onResponse(Call<ActivationResponse> call, Response<ActivationResponse> response) {
            UiUtils.setLoadingVisible(false, progressBar, contentView);
            signUpButton.setEnabled(true);
            // Success needs an HTTP 2xx, a body, and a status of "PASSED" in any letter case. A
            // 2xx reply with another status still counts as a failure and shows the sign-up error.
            if (response.isSuccessful() && response.body() != null && "PASSED".equalsIgnoreCase(response.body().getStatus())) {
                Intent intent = new Intent(SignUpActivity.this, VerifyEmailActivity.class);
                // The e-mail is read again from the field when the reply arrives, and trimmed the
                // same way as in attemptSignUp.
                intent.putExtra("sign_up_model", new SignUpModel(emailInput.getText().toString().trim()));
                // Passes on the flag this screen was opened with, or false when it was absent, so
                // the next screen knows the same entry path.
                intent.putExtra("is_from_ev_welcome_screen", getIntent().getBooleanExtra("is_from_ev_welcome_screen", false));
                startActivity(intent);
                // Finishing removes the form from the back stack, so going back from the
                // verification screen doesn't return here.
                finish();
            } else {
                showError(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Failed__MAX_100"));
            }
        }

        @Override
        public void onFailure(Call<ActivationResponse> call, Throwable t) {
            UiUtils.setLoadingVisible(false, progressBar, contentView);
            signUpButton.setEnabled(true);
            // Covers network errors and exceptions where no HTTP reply arrived at all.
            UiUtils.showUnknownErrorIfConnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so getSupportActionBar is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.sign_up_title);
        firstNameInput = findViewById(R.id.first_name_input);
        lastNameInput = findViewById(R.id.last_name_input);
        emailInput = findViewById(R.id.email_input);
        passwordInput = findViewById(R.id.password_input);
        serialInput = findViewById(R.id.serial_input);
        TextView scanSerial = findViewById(R.id.scan_serial_link);
        licenseCheck = findViewById(R.id.license_check);
        errorView = findViewById(R.id.error_text);
        signUpButton = findViewById(R.id.sign_up_button);
        contentView = findViewById(R.id.sign_up_content);
        progressBar = findViewById(R.id.progress_bar);

        TranslationManager translations = TranslationManager.getInstance();
        // Loaded before any translate call below, so the hints and labels get real texts.
        translations.ensureTranslations(getApplicationContext());
        title.setText(translations.translate("API_SignUp__MAX_20"));
        firstNameInput.setHint(translations.translate("API_MyEvneLio_SignUp_First_Name__MAX_40"));
        lastNameInput.setHint(translations.translate("API_MyEvneLio_SignUp_Last_Name__MAX_40"));
        emailInput.setHint(translations.translate("API_Login_Email__MAX_40"));
        passwordInput.setHint(translations.translate("API_Login_Password"));
        serialInput.setHint(translations.translate("API_MyEvneLio_Type_In_Serial_Screen_Serial_Title__MAX_80"));
        scanSerial.setText(translations.translate("API_MyEvneLio_SignUp_Scan_Serial_Screen_Title__MAX_40"));
        licenseCheck.setText(UiUtils.toSpannedHtml(translations.translate("API_MyEvneLio_SignUp_Agree_To_License__MAX_80")));
        // Needed for links inside the HTML license text to respond to taps; without it they render
        // but do nothing.
        licenseCheck.setMovementMethod(LinkMovementMethod.getInstance());
        signUpButton.setText(translations.translate("API_SignUp__MAX_20"));

        scanSerial.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener and are told apart by id.
        if (v.getId() == R.id.scan_serial_link) {
            startActivityForResult(new Intent(this, SignUpScanSerialActivity.class), REQUEST_SERIAL);
        } else if (v.getId() == R.id.sign_up_button) {
            attemptSignUp();
        }
    }

    private void attemptSignUp() {
        String firstName = firstNameInput.getText().toString().trim();
        String lastName = lastNameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // Not trimmed: spaces at either end are part of the password.
        String password = passwordInput.getText().toString();
        String serial = serialInput.getText().toString().trim();

        // Blank fields and an unticked license box share one message. These checks come first, so
        // an empty e-mail never reaches the format check.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email)
                || TextUtils.isEmpty(password) || TextUtils.isEmpty(serial) || !licenseCheck.isChecked()) {
            showError(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Validation_Blank_Field__MAX_100"));
            return;
        }
        if (!UiUtils.isValidEmail(email)) {
            showError(TranslationManager.getInstance().translate("API_Login_Email_Invalid__MAX_60"));
            return;
        }
        // When the helper reports no connection, the attempt stops here with no request and no
        // loading state.
        if (UiUtils.checkNoInternet()) {
            return;
        }

        // Clears any earlier message before sending.
        showError(null);
        // Disabled so a second tap can't enqueue a duplicate registration; the callback re-enables
        // it.
        signUpButton.setEnabled(false);
        UiUtils.setLoadingVisible(true, progressBar, contentView);
        // The locale is sent in its toString form, for example "en_US".
        RegistrationRequest request = new RegistrationRequest(firstName, lastName, email, password, serial,
                LocaleProvider.getInstance().getLocale(this).toString());
        CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteJsonDataService().register(request), registerCallback);
    }

    private void showError(String message) {
        errorView.setText(message);
        // A null or empty message hides the view, which is how showError(null) clears it.
        errorView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or missing data leaves whatever was typed untouched.
        if (requestCode == REQUEST_SERIAL && resultCode == RESULT_OK && data != null) {
            serialInput.setText(data.getStringExtra("request_serial"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
