/*
 * Shows a translated clarification screen that offers two ways on: log in, or continue signing up.
 * Each link logs its own Firebase Analytics event and starts the matching activity, passing on the
 * is_from_ev_welcome_screen flag this screen received. Neither link finishes this activity or adds
 * intent flags, so it stays on the back stack beneath the screen it starts.
 */
package com.evnelio.common.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.dashboard.charts3.TranslationManager;

import app.login.LoginScreenActivity;

import core.AppContextHolder;
import core.ColorIds;
import res.LayoutRes;
import core.ViewIds;

public class SignUpVerificationActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView topSectionTitle;
    private TextView topSectionBody;

    private TextView bottomSectionTitle;
    private TextView bottomSectionBody;
    private TextView bottomSectionSecondBody;
    private TextView loginLink;
    private TextView continueLink;
    private FirebaseAnalytics analytics;
    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to whichever screen the
     * user picks.
     */
    private boolean fromEvWelcome = false;

    /**
     * Must run after populateViews, which looks up loginLink and continueLink; before that, both
     * fields are still null.
     */
    private void setupClickListeners() {
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each event is logged with an empty parameter bundle.
                Bundle params = new Bundle();
                analytics.logEvent("Log_In_From_Clarification", params);
                Intent i = new Intent(SignUpVerificationActivity.this, LoginScreenActivity.class);
                i.putExtra("is_from_ev_welcome_screen", fromEvWelcome);
                startActivity(i);
            }
        });
        continueLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                analytics.logEvent("Continue_Sign_Up_From_Clarification", params);
                Intent i = new Intent(SignUpVerificationActivity.this, SignUpActivity.class);
                i.putExtra("is_from_ev_welcome_screen", fromEvWelcome);
                startActivity(i);
            }
        });
    }

    /**
     * Uses the same package check as the other sign-up screens to pick toolbar colours. Here the
     * Up arrow is shown, and its navigation click is routed to onBackPressed.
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpVerificationActivity.this.onBackPressed();
            }
        });
    }


    /**
     * Builds the toolbar first, then fills every section from TranslationManager keys, so the
     * texts follow the current translations.
     */
    private void populateViews() {
        setupToolbar();
        titleView = findViewById(ViewIds.verification_title_tv);
        topSectionTitle = findViewById(ViewIds.top_section_title);
        topSectionBody = findViewById(ViewIds.top_section_body);
        bottomSectionTitle = findViewById(ViewIds.bottom_section_title);
        bottomSectionBody = findViewById(ViewIds.bottom_section_body);
        bottomSectionSecondBody = findViewById(ViewIds.bottom_section_second_body);

        loginLink = findViewById(ViewIds.login_link);
        continueLink = findViewById(ViewIds.continue_link);

        titleView.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_verification_Title__MAX_50"));
        topSectionTitle.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_verification_Top_Section_Title__MAX_80"));
        topSectionBody.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_verification_Top_Section_Body__MAX_100"));
        bottomSectionTitle.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_verification_Bottom_Section_Title__MAX_60"));
        bottomSectionBody.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_verification_Bottom_Section_Body__MAX_150"));
        bottomSectionSecondBody.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_verification_Bottom_Section_Second_Body__MAX_150"));
        loginLink.setText(TranslationManager.getInstance().translate("API_Login_Login"));
        continueLink.setText(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Continue_To_SignUp__MAX_50"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag and the analytics instance are set before the listeners that use them are
        // attached. setContentView comes before populateViews because its lookups need the
        // inflated layout.
        fromEvWelcome = getIntent().getBooleanExtra("is_from_ev_welcome_screen", false);
        analytics= com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);

        setContentView(LayoutRes.activity_sign_up_verification);
        populateViews();
        setupClickListeners();
    }


}
