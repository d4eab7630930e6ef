/*
 * Shows a password-reset form that checks the typed email address and, if it passes, switches a
 * ViewSwitcher from the form to a confirmation page. The email field is prefilled from the saved
 * email. The back and cancel buttons both leave the screen, and a TextWatcher removes the field
 * error once the user types again.
 */
package com.evnelio.common.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.evnelio.common.utils.UiUtils;

import app.dashboard.charts3.LocaleProvider;

import res.LayoutRes;
import core.ViewIds;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {


    private Button backButton;
    private TextInputLayout emailLayout;
    private EditText emailField;
    private Button sendButton;
    private ViewSwitcher viewSwitcher;
    private ProgressBar progressBar;
    private Button cancelButton;

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The send, back and cancel checks are separate if statements rather than else-if, but a
        // view has a single ID, so at most one branch runs per click.
        if (id == ViewIds.send_button) {

            // An invalid address puts the error on the TextInputLayout and returns early, so the
            // form page stays on screen.
            if (!UiUtils.isValidEmail(emailField.getText().toString())) {
                emailLayout.setError("Invalid email address");
                return;
            }
            // No request is sent from here; only the confirmation page is shown
            UiUtils.setLoadingVisible(true, progressBar, viewSwitcher);
            UiUtils.setLoadingVisible(false, progressBar, viewSwitcher);
            // Child 1 of the switcher is the confirmation page; child 0, the form, is what the
            // switcher shows first.
            viewSwitcher.setDisplayedChild(1);

        }

        if (id == ViewIds.back_button) {
            onBackPressed();

        }
        if (id == ViewIds.cancel_button) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_reset_password);

        viewSwitcher = findViewById(ViewIds.view_switcher);
        progressBar=findViewById(ViewIds.loading_bar);
        TextView titleText = this.findViewById(ViewIds.title_tv);
        TextView subtitleText = this.findViewById(ViewIds.sub_title_tv);
        emailLayout = this.findViewById(ViewIds.email_layout);
        emailField = this.findViewById(ViewIds.email_field);
        sendButton = findViewById(ViewIds.send_button);
        backButton = findViewById(ViewIds.back_button);

        TextView title = findViewById(ViewIds.passwordResetTitle);
        TextView body = findViewById(ViewIds.passWordResetBody);
        TextView sent = findViewById(ViewIds.weve_sent_text);

        cancelButton = findViewById(ViewIds.cancel_button);

        // Prefills the field with the email stored through LocaleProvider. The watcher is attached
        // after setText, so this prefill does not trigger it.
        emailField.setText(LocaleProvider.getInstance().getSavedEmail(getApplicationContext()));
        emailField.addTextChangedListener(new TextFieldListener());

        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


    }

    // Clears the email error as soon as something is typed
    class TextFieldListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only a non-empty field clears the error; erasing all the text leaves any existing
            // error shown.
            if (s.length() > 0) {
                emailLayout.setError(null);

            }
        }
    }




}
