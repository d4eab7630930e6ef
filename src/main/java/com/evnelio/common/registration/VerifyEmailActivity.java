/*
 * Asks a new user to confirm their email and shows the address from the SignUpModel passed in the
 * intent. It offers three actions: log in, go back, or have the verification email resent. A
 * resend covers the screen with a loading overlay and sends the Base64 of the email and the
 * current locale through MainApiClient. resendCallback later removes the overlay and rewrites the
 * texts according to the returned status. Resend taps that come within five seconds of the last
 * accepted one are ignored using lastResendTime.
 */
package com.evnelio.common.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.ActivationResponse;

import java.nio.charset.StandardCharsets;

import app.dashboard.charts3.TranslationManager;

import app.login.LoginScreenActivity;
import login.SignUpModel;

import api.CallEnqueuer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;
import core.ColorIds;
import res.LayoutRes;
import core.ViewIds;

public class VerifyEmailActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView emailView;
    private TextView subtitleView;
    private TextView bodyView;
    private Button loginButton;
    private Button notMyEmailButton;
    private Button resendButton;
    private View loadingOverlay;
    private ProgressBar progressBar;
    /**
     * Elapsed-realtime time, in milliseconds, of the last accepted resend tap; 0 until the first
     * one.
     */
    private long lastResendTime=0;

    private SignUpModel signUpModel;
    /**
     * Handles the result of a resend request; every outcome hides the loading overlay first.
     */
    private Callback<ActivationResponse> resendCallback=new Callback<ActivationResponse>() {
        @Override
        public void onFailure(Call<ActivationResponse> call, Throwable t) {
            com.evnelio.common.utils.UiUtils.setLoadingVisible(false, progressBar, loadingOverlay);
        }

        @Override
        public void onResponse(Call<ActivationResponse> call, Response<ActivationResponse> response) {
            com.evnelio.common.utils.UiUtils.setLoadingVisible(false, progressBar, loadingOverlay);

            // An unsuccessful HTTP status or a null body leaves all texts as they are.
            if(response.isSuccessful()){
                ActivationResponse activationResponse=response.body();
                if(activationResponse!=null){
                    // Status PASSED, in any letter case, swaps in the resent subtitle. Any other
                    // status hides the subtitle, the address and the not-my-email button, and
                    // shows the failure text in the body.
                    if("PASSED".equalsIgnoreCase(activationResponse.getStatus())){
                        subtitleView.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_Resent_Subtitle__MAX_200"));
                    }else{

                        subtitleView.setVisibility(View.GONE);
                        emailView.setVisibility(View.GONE);
                        notMyEmailButton.setVisibility(View.GONE);
                        bodyView.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_Resent_Failed_Subtitle__MAX_200"));

                    }
                }


            }
        }
    };

    /**
     * Unlike the verification screen's toolbar, this one shows no Up arrow.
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_verify_email);
        if (getIntent() != null) {
            // The sign_up_model extra must be present: onCreate reads its email for emailView, and
            // the resend handler reads it again.
            signUpModel = getIntent().getParcelableExtra("sign_up_model");
        }

        setupToolbar();

        titleView = findViewById(ViewIds.verify_email_title_tv);
        subtitleView = findViewById(ViewIds.subtitle_tv);
        bodyView = findViewById(ViewIds.body_tv);
        emailView = findViewById(ViewIds.email_tv);
        notMyEmailButton = findViewById(ViewIds.not_my_email_button);
        loginButton = findViewById(ViewIds.login_button);
        resendButton = findViewById(ViewIds.resend_button);
        loadingOverlay = findViewById(ViewIds.loading_overlay);
        progressBar = findViewById(ViewIds.loading_bar);

        loginButton.setOnClickListener(this);
        notMyEmailButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        emailView.setText(signUpModel.getEmail());

        titleView.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_Title__MAX_80"));
        subtitleView.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_Subtitle__MAX_200"));
        bodyView.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_body__MAX_300"));
        loginButton.setText(TranslationManager.getInstance().translate("API_Login_Login"));
        notMyEmailButton.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_Not_My_Email__MAX_200"));
        resendButton.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Verify_Email_Screen_Resend_Email__MAX_30"));


    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == ViewIds.not_my_email_button) {
            onBackPressed();


        }

        if (id == ViewIds.resend_button) {

            // Ignore repeated taps within 5 seconds
            if(SystemClock.elapsedRealtime()-lastResendTime<5_000){
                return;
            }

            // The time is recorded before the request is sent, so a resend that fails still blocks
            // taps for five seconds; for example, a tap at 12,000 ms blocks taps until 17,000 ms.
            lastResendTime=SystemClock.elapsedRealtime();

            com.evnelio.common.utils.UiUtils.setLoadingVisible(true, progressBar, loadingOverlay);

            String email=signUpModel.getEmail();
            // Base64.DEFAULT ends its output with a newline, which trim removes; for example,
            // "a@b" encodes to "YUBi".
            byte[] encoded=Base64.encode(email.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);
            String base64Encoded=new String(encoded).trim();


            // The locale is sent as Locale.toString, and the response arrives in resendCallback.
            CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteJsonDataService()
                    .resendEmail(base64Encoded,app.dashboard.charts3.LocaleProvider.getInstance().getLocale(this).toString()), resendCallback);

        }


        if (id == ViewIds.login_button) {
            Intent i = new Intent(this, LoginScreenActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so back from the login screen cannot
            // return to the sign-up flow; finish ends this screen as well.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();

        }


    }

}
