/*
 * Banner that tells the user their account is limited or pending approval. fetchLimitations
 * requests the user's flags; its callback copies them into the shared AccountLimitState singleton,
 * calls updateViews to show or hide the banner and set the toolbar elevation, then writes the
 * flags to the "AccountLimitation" preferences. The resend button sends an upgrade request, and on
 * success shows a toast and fetches the limitations again so the banner reflects the new state.
 */
package com.evnelio.monitor.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.response.UserLimitations;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import com.google.gson.JsonObject;

import app.dashboard.charts3.TranslationManager;

import core.AccountLimitState;

import events.ToolbarElevationListener;

import api.CallEnqueuer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LimitationView extends LinearLayout {

    private LinearLayout messageWrapper;
    private TextView messageText;
    private Button resendButton;
    /**
     * Optional: when it is null, updateViews changes only the banner and not the toolbar.
     */
    private ToolbarElevationListener listener;

    public LimitationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.limitations_view, this);

        messageWrapper = (LinearLayout) root.findViewById(R.id.user_limitation_message_wrapper);
        messageText = (TextView) root.findViewById(R.id.user_limitation_text_view);
        resendButton = (Button) root.findViewById(R.id.resend_registration_request_button);

        // Set here and again by updateViews and resetViews, so the label follows the current
        // translations.
        resendButton.setText(TranslationManager.getInstance().translate("API_LMS_Resend_Registration_Request_Message"));

        resendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap enqueues a new request; repeated taps are neither cancelled nor merged.
                CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteJsonDataService().upgradeToFullAccount(), resendCallback);
            }
        });
    }

    public void setListener(ToolbarElevationListener listener) {
        this.listener = listener;
    }

    public void fetchLimitations() {
        CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteJsonDataService().getUserLimitations(), limitationsCallback);
    }

    private Callback<JsonObject> resendCallback = new Callback<JsonObject>() {
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // A failed resend is only logged, and the user sees no message.
            FileLogger.logDebug(t.getMessage());
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (response.isSuccessful()) {
                // A success shows a translated toast, while the error branch below uses a fixed
                // English text and the application context.
                FileLogger.showShortToast(getContext(), TranslationManager.getInstance().translate("API_LMS_Resend_Succeeded_Message"));
                // Fetches again so the banner is updated with the server's new flags.
                fetchLimitations();
            }
            else {
                FileLogger.showShortToast(MonitorApplication.getInstance(), "Error sending request. Please try again.");
            }
        }
    };

    private Callback<UserLimitations> limitationsCallback = new Callback<UserLimitations>() {
        @Override
        public void onFailure(Call<UserLimitations> call, Throwable t) {
            FileLogger.logDebug(t.getMessage());
        }

        @Override
        public void onResponse(Call<UserLimitations> call, Response<UserLimitations> response) {
            // A non-2xx response is ignored, leaving the singleton, the views and the stored
            // preferences unchanged.
            if (response.isSuccessful()) {
                UserLimitations userLimitations = response.body();
                AccountLimitState.getInstance().setLimitedAccount(userLimitations.shouldDisplayLimitedAccountMessage);
                AccountLimitState.getInstance().setPendingApprovalAccount(userLimitations.shouldDisplayPendingApprovalAccountMessage);
                updateViews();
                // The flags are persisted only after the views are updated, and only on a
                // successful fetch.
                saveToPreferences();
            }
        }
    };

    /**
     * commit writes synchronously, storing both flags under "limitedAccount" and
     * "pendingApprovalAccount".
     */
    private void saveToPreferences() {
        SharedPreferences sharedPreferences = MonitorApplication.getInstance().getSharedPreferences("AccountLimitation",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("limitedAccount",AccountLimitState.getInstance().isLimitedAccount());
        editor.putBoolean("pendingApprovalAccount",AccountLimitState.getInstance().isPendingApprovalAccount());
        editor.commit();
    }

    /**
     * Shows the banner when either flag is set. Limited takes precedence for the text: with both
     * flags true the limited message is shown and the resend button is hidden. With neither flag
     * the banner is GONE and its text is left as it was.
     */
    public void updateViews() {
        if (AccountLimitState.getInstance().isLimitedAccount() || AccountLimitState.getInstance().isPendingApprovalAccount()) {
            messageWrapper.setVisibility(VISIBLE);
            if(listener!=null){
                listener.setToolbarElevated(true);
            }
        } else {
            messageWrapper.setVisibility(GONE);
            if(listener!=null){
                listener.setToolbarElevated(false);
            }
        }

        if (AccountLimitState.getInstance().isLimitedAccount()) {
            messageText.setText(TranslationManager.getInstance().translate("API_LMS_Limited_Account_Message"));
            resendButton.setVisibility(GONE);
        } else if (AccountLimitState.getInstance().isPendingApprovalAccount()) {
            messageText.setText(TranslationManager.getInstance().translate("API_LMS_Pending_Account_Message"));
            resendButton.setVisibility(VISIBLE);
            resendButton.setText(TranslationManager.getInstance().translate("API_LMS_Resend_Registration_Request_Message"));
        }
    }

    /**
     * Re-applies the translated button label and then the flag-driven visibility and text.
     */
    public void resetViews() {
        resendButton.setText(TranslationManager.getInstance().translate("API_LMS_Resend_Registration_Request_Message"));
        updateViews();
    }
}
