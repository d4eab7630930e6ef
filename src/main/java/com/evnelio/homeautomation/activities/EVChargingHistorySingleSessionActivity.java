/*
 * Displays one ApplianceSession and lets the user move it to another billing account or clear its
 * account. Both changes go through the server. The account row starts BillingAccountsActivity, and
 * onActivityResult then sends updateHistoricSession; the remove button sends
 * deleteHistoricSession. SessionCallback writes the new uuid and name into the session only on
 * success and sets changed. The session and the changed flag are saved across recreation, so a
 * change made before rotation is still reported by onBackPressed, and setProgress disables both
 * controls while a call is pending.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.selreRo.ApplianceSession;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.R;

import java.text.NumberFormat;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import core.AppContextHolder;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One past charging session of an EV charger (opened from the charging history, request 399):
 * its car, start, duration, energy and distance, and the billing account it is billed to. Choosing
 * an account (BillingAccountsActivity) assigns the session to it on the server, "none" removes the
 * assignment. Leaving the screen after a change returns the changed session in
 * "appliance_session" with RESULT_OK, so the history replaces it in place.
 */
public class EVChargingHistorySingleSessionActivity extends HomeAutomationBaseActivity {

    /**
     * Request code that onActivityResult matches for the account picker.
     */
    private static final int REQUEST_BILLING_ACCOUNT = 122;

    private long siteId;
    private long evChargerId;
    private String timeZoneId;
    private ApplianceSession session;
    /**
     * Becomes true once the server has accepted a change; onBackPressed uses it to decide whether
     * to return a result.
     */
    private boolean changed;

    private TextView accountValue;
    private Button removeAccountButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ev_charging_history_single_session);

        // Both ids fall back to -1 when the extra is absent.
        siteId = getIntent().getLongExtra("site_id", -1);
        evChargerId = getIntent().getLongExtra("ev_charger_id", -1);
        timeZoneId = getIntent().getStringExtra("time_zone");
        // After recreation the saved session replaces the intent's copy, since it may already
        // carry a changed account.
        if (savedInstanceState != null) {
            session = savedInstanceState.getParcelable("appliance_session");
            changed = savedInstanceState.getBoolean("changed");
        } else {
            session = getIntent().getParcelableExtra("appliance_session");
        }

        Toolbar toolbar = findViewById(R.id.session_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_SelreRo_Charging_History"));

        NumberFormat format = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        // Energy and distance are shown with at most two decimals in the user's locale; an energy
        // of 7500 is divided by 1000 and shown as 7.5 kWh.
        format.setMaximumFractionDigits(2);

        String carName = getIntent().getStringExtra("appliance_name");
        ((TextView) findViewById(R.id.session_car_name)).setText(carName != null ? carName : "");
        ((TextView) findViewById(R.id.session_date)).setText(session.getDate() == null ? "" : session.getDateAndTimeAsString(timeZoneId));
        ((TextView) findViewById(R.id.session_duration_label)).setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Duration"));
        ((TextView) findViewById(R.id.session_duration)).setText(session.getDurationAsString() + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Hours__MAX_15"));
        ((TextView) findViewById(R.id.session_energy)).setText((session.getEnergy() == 0 ? "0" : format.format(session.getEnergy() / 1000f)) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_KWH__MAX_10"));
        TextView distanceText = findViewById(R.id.session_distance);
        // A distance of -1 means the session has none, so the line is hidden.
        if (session.getDistance() == -1) {
            distanceText.setVisibility(View.GONE);
        } else if ("Imperial".equals(LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext()))) {
            distanceText.setText(format.format(session.getDistance()) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Miles__MAX_10"));
        } else {
            distanceText.setText(format.format(session.getDistance() * 1.609344f) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Km__MAX_10"));
        }

        ((TextView) findViewById(R.id.session_account_label)).setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Default_Account_Title__MAX_25"));
        accountValue = findViewById(R.id.session_account_name);
        progressBar = findViewById(R.id.session_progress);
        findViewById(R.id.session_account_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EVChargingHistorySingleSessionActivity.this, BillingAccountsActivity.class);
                intent.putExtra("site_id", siteId);
                // The current account, if there is one, is rebuilt from the session's uuid and
                // name and sent to the picker as the selected one.
                if (session.getSiteBillingAccountUUID() != null) {
                    BillingAccount selected = new BillingAccount();
                    selected.setSiteBillingAccountUUID(session.getSiteBillingAccountUUID());
                    selected.setBillingAccountName(session.getSiteBillingAccountName());
                    intent.putExtra("selected_billing_account", selected);
                }
                startActivityForResult(intent, REQUEST_BILLING_ACCOUNT);
            }
        });
        removeAccountButton = findViewById(R.id.session_remove_account_button);
        removeAccountButton.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_None__MAX_25"));
        removeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgress(true);
                // The session is identified by its date; the callback carries nulls, so success
                // clears the uuid and name, and showAccount then shows "none" and hides this
                // button.
                Call<HAValidationResult> call = HomeAutomationApiClient.getInstance3().getApiService().deleteHistoricSession(siteId, evChargerId, session.getDate());
                CallEnqueuer.enqueue(call, new SessionCallback(null, null));
            }
        });
        showAccount();
    }

    private void showAccount() {
        // A session counts as billed by its uuid alone; a billed session with no name still shows
        // the "none" text.
        boolean billed = session.getSiteBillingAccountUUID() != null;
        accountValue.setText(billed && session.getSiteBillingAccountName() != null ? session.getSiteBillingAccountName()
                : TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_None__MAX_25"));
        removeAccountButton.setVisibility(billed ? View.VISIBLE : View.GONE);
    }

    /**
     * Disables the row and the remove button together, so no second request starts from them while
     * one is pending.
     */
    private void setProgress(boolean inProgress) {
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        findViewById(R.id.session_account_row).setEnabled(!inProgress);
        removeAccountButton.setEnabled(!inProgress);
    }

    /** Applies the new billing account (null: none) to the session once the server accepted it. */
    private class SessionCallback implements Callback<HAValidationResult> {
        private final String accountUuid;
        private final String accountName;

        SessionCallback(String accountUuid, String accountName) {
            this.accountUuid = accountUuid;
            this.accountName = accountName;
        }

        @Override
        public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
            // Progress is turned off before the outcome is checked, so the controls come back
            // after every response.
            setProgress(false);
            if (response.isSuccessful()) {
                // The values are written into the same session object that onSaveInstanceState
                // stores and onBackPressed returns.
                session.setSiteBillingAccountUUID(accountUuid);
                session.setSiteBillingAccountName(accountName);
                changed = true;
                showAccount();
            } else if (response.code() == 403) {
                UiUtils.showActionNotPermittedError();
            } else {
                UiUtils.showErrorMessage();
            }
        }

        @Override
        public void onFailure(Call<HAValidationResult> call, Throwable t) {
            setProgress(false);
            UiUtils.showErrorMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BILLING_ACCOUNT && resultCode == RESULT_OK && data != null) {
            BillingAccount account = data.getParcelableExtra("selected_billing_account");
            // Picking the account that is already assigned sends nothing; only a different uuid
            // triggers an update.
            if (account != null && !account.getSiteBillingAccountUUID().equals(session.getSiteBillingAccountUUID())) {
                setProgress(true);
                Call<HAValidationResult> call = HomeAutomationApiClient.getInstance3().getApiService().updateHistoricSession(siteId, evChargerId, account.getSiteBillingAccountUUID(), session.getDate());
                // The new uuid and name travel with the callback, so the session takes them only
                // after the server accepts the change.
                CallEnqueuer.enqueue(call, new SessionCallback(account.getSiteBillingAccountUUID(), account.getBillingAccountName()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Without a change no result is set, so the caller gets the default cancel when super
        // finishes the activity.
        if (changed) {
            Intent data = new Intent();
            data.putExtra("appliance_session", session);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("appliance_session", session);
        // Keeps the flag so a change made before recreation is still returned on leaving.
        outState.putBoolean("changed", changed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so the result is set the same way as on back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
