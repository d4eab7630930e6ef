/*
 * Lets the user turn session billing on or off for the charger passed in the intent, pick a
 * billing account, choose the "ALL" or "SELECTED" billing mode, and PUT the result to the server.
 * onCreate fills the state fields from the charger's billing settings, binds the views and the
 * toolbar, and then calls refreshUi and updateSaveButton. Every click handler, and every reply
 * from the account picker, changes those fields and calls the same pair again, so the views and
 * the save button always follow the state. A passed save, or an account change made in the picker,
 * ends with RESULT_OK. Failures show a toast and log a Firebase event.
 */
package com.evnelio.homeautomation.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.LoadDevicesManager;
import com.evnelio.common.models.SiteBillingSettingsRequest;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.UiUtils;

import compat.ContextColors;
import core.AppContextHolder;
import app.fonts.FontLoader;

import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import api.HomeAutomationApiClient;

import res.ColorRes;
import core.FontRes;
import res.IdRes;
import res.LayoutRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingSettingsActivity extends HomeAutomationBaseActivity {

    {
        // the shared tracker is requested on construction, the result is not kept
        AnalyticsProvider.getInstance().getTracker();
    }

    /**
     * Set in onCreate and used by the error helpers and the save handler, so none of them may run
     * before onCreate.
     */
    private FirebaseAnalytics analytics;

    //data
    private SelreRo selreRo;
    /**
     * Becomes -1 when the intent has no "site_id"; it is sent unchanged in both the save request
     * and the reload request.
     */
    private long siteId;
    /**
     * Null means no account is chosen, and isFormValid then blocks saving while billing is
     * enabled.
     */
    private BillingAccount billingAccount;
    /**
     * The option rows only ever set "ALL" or "SELECTED". Any other value, including the default
     * "NONE", shows no check mark in refreshUi, and "NONE" makes isFormValid fail while billing is
     * on.
     */
    private String billingMode = "NONE";
    private boolean sessionBillingEnabled = false;
    /**
     * Set only by replies from the account picker. It makes back finish with RESULT_OK even when
     * nothing was saved here.
     */
    private boolean settingsChanged = false;
    /**
     * Set by each user edit on this screen and by picking an account. It decides whether back asks
     * the user to confirm discarding.
     */
    private boolean hasChanges = false;

    //views
    private TextView titleView;
    private Button saveButton;
    private ImageButton backButton;

    //ui
    private TextView enableDescription;
    private ToggleButton enableToggle;
    private LinearLayout billingAccountRow;
    private TextView defaultAccountTitle;
    private TextView billingAccountName;
    private TextView accountLabel;
    private LinearLayout accountDetailsLayout;
    private TextView optionsTitle;
    private LinearLayout selectedSessionsLayout;
    private ImageView selectedSessionsCheck;
    private TextView selectedSessionsTitle;
    private TextView selectedSessionsBody;
    private LinearLayout allSessionsLayout;
    private ImageView allSessionsCheck;
    private TextView allSessionsTitle;
    private TextView allSessionsBody;
    private ProgressBar progressBar;

    /**
     * Shows a toast only when the body holds at least one error message, and uses the first
     * message's code when it has one. For example, code 42 is formatted into the coded error text.
     * The analytics event carrying the HTTP status message is logged in every case.
     */
    private void reportApiError(Response<? extends HAValidationResult> response, String value ) {
        String commonError = response.message();
        if( response.body() != null && response.body().getErrorMessages() != null  && !response.body().getErrorMessages().isEmpty() ) {
            String errorMessage = TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong");
            if( response.body().getErrorMessages().get(0).getMessageCode() != null ) {
                errorMessage = TranslationManager.getInstance().format("API_Error_Something_Went_Wrong_With_Error_Code__MAX_70", response.body().getErrorMessages().get(0).getMessageCode()+"");
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        Bundle bundle = new Bundle();
        bundle.putString("info", commonError);
        analytics.logEvent(value, bundle);
    }

    /**
     * Logs the failure first, then picks the toast text by connectivity: no-internet text when
     * offline, otherwise the generic error text.
     */
    private void reportFailure( String message,String value) {
        Bundle bundle = new Bundle();
        bundle.putString("info", message);
        analytics.logEvent(value, bundle);
        if (!NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext())) {
            Toast.makeText(
                    this,
                    TranslationManager.getInstance().translate("API_List_No_Internet_Connection"),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(
                    this,
                    TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tablet check only matters in the homeowner package. There, large tablets keep free
        // rotation and all other devices are locked to portrait.
        boolean tabletSize = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());

        //from pkg name
        if( AppContextHolder.getInstance().getContext().getPackageName().equals( "com.evnelio.homeowner" ) ) {
            int currentOrientation = tabletSize ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(currentOrientation);
        }
        setContentView(LayoutRes.activity_billing_settings);

        siteId = getIntent().getLongExtra("site_id", -1);

        // Without a charger, or without billing settings on it, the screen starts with billing
        // disabled, mode "ALL" and no account.
        selreRo = getIntent().getParcelableExtra("ev_charger");
        if (selreRo != null && selreRo.getBillingSettings() != null) {
            // The account is looked up by its UUID through LoadDevicesManager; with no UUID the
            // account stays null.
            billingAccount = selreRo.getBillingSettings().getSiteBillingAccountUUID() != null ? LoadDevicesManager.getInstance().getBillingAccountByUuid(selreRo.getBillingSettings().getSiteBillingAccountUUID()) : null;
            // A null billing type keeps the field's default "NONE", not "ALL". An enabled charger
            // with no type therefore cannot be saved until a mode row is tapped.
            billingMode = selreRo.getBillingSettings().getSessionBillingType() != null ? selreRo.getBillingSettings().getSessionBillingType() : billingMode;
            sessionBillingEnabled = selreRo.getBillingSettings().isEnabledSessionBilling();
        } else {
            billingAccount = null;
            billingMode = "ALL";
            sessionBillingEnabled = false;
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Order matters: bindViews fills the fields that refreshUi sets, and setupToolbar binds
        // saveButton, which updateSaveButton needs.
        bindViews();
        setupToolbar();
        refreshUi();
        updateSaveButton();
    }

    /**
     * The save and back buttons come from the toolbar stub, so they are bound in setupToolbar and
     * not here.
     */
    private void bindViews() {
        //find views
        enableDescription = findViewById(IdRes.toggle_label);
        enableToggle = findViewById(IdRes.bs_enable_toggle);
        billingAccountRow = findViewById(IdRes.bs_billing_account_row);
        defaultAccountTitle = findViewById(IdRes.bs_account_title);
        billingAccountName = findViewById(IdRes.bs_billing_account_name);
        accountLabel = findViewById(IdRes.bs_account_label);
        accountDetailsLayout = findViewById(IdRes.bs_account_details);
        optionsTitle = findViewById(IdRes.bs_options_title);
        selectedSessionsLayout = findViewById(IdRes.bs_selected_sessions);
        selectedSessionsCheck = findViewById(IdRes.bs_selected_check);
        selectedSessionsTitle = findViewById(IdRes.bs_selected_title);
        selectedSessionsBody = findViewById(IdRes.bs_selected_body);
        allSessionsLayout = findViewById(IdRes.bs_all_sessions);
        allSessionsCheck = findViewById(IdRes.bs_all_check);
        allSessionsTitle = findViewById(IdRes.bs_all_title);
        allSessionsBody = findViewById(IdRes.bs_all_body);
        progressBar = findViewById(IdRes.ToolbarProgressBar);

        //font
        Typeface typeface = FontLoader.getTypeface(this, FontRes.label_font);
        accountLabel.setTypeface(typeface);

        //texts
        enableDescription.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Enable_Button_Body__MAX_125"));
        defaultAccountTitle.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Default_Account_Title__MAX_25"));
        optionsTitle.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Options_Title__MAX_40"));
        selectedSessionsTitle.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Options_Selected_Sessions_Title__MAX_40"));
        selectedSessionsBody.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Options_Selected_Sessions_Body__MAX_200"));
        allSessionsTitle.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Options_All_Sessions_Title__MAX_40"));
        allSessionsBody.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Options_All_Sessions_Body__MAX_200"));

        //listeners
        billingAccountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillingSettingsActivity.this, BillingAccountsActivity.class);
                intent.putExtra("selected_billing_account", billingAccount);
                intent.putExtra("site_id", BillingSettingsActivity.this.siteId);
                startActivityForResult(intent, 122);
            }
        });

        // The mode rows are clickable only while billing is enabled, as refreshUi sets. Each tap
        // sets the mode, redraws, and checks the save button again.
        allSessionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingMode = "ALL";
                refreshUi();
                updateSaveButton();
                hasChanges = true;
            }
        });

        selectedSessionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingMode = "SELECTED";
                refreshUi();
                updateSaveButton();
                hasChanges = true;
            }
        });

        // The ToggleButton has already flipped by the time the click arrives, so isChecked returns
        // the new state.
        enableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionBillingEnabled = enableToggle.isChecked();
                refreshUi();
                updateSaveButton();
                hasChanges = true;
            }
        });
    }

    /**
     * Picks one of two toolbar layouts for the stub by package name; the homeowner layout also
     * recolours the status bar. The title, save and back views exist only after inflate, because
     * they come from that layout.
     */
    private void setupToolbar() {
        boolean ho = AppContextHolder.getInstance().getContext().getPackageName().equals( "com.evnelio.homeowner" );

        ViewStub viewStub = findViewById(IdRes.simple_toolbar_recyclerview_stub);
        if(ho) {
            viewStub.setLayoutResource(LayoutRes.billing_settings_toolbar_homeowner);
            getWindow().setStatusBarColor(ContextColors.getColor(this ,ColorRes.statusBarColorHO));
        } else {
            viewStub.setLayoutResource(LayoutRes.billing_settings_toolbar);
        }

        viewStub.inflate();
        Toolbar bar = findViewById(IdRes.mainToolBar);
        titleView = findViewById(IdRes.toolbar_title);
        saveButton = findViewById(IdRes.saveButton);
        backButton = findViewById(IdRes.back_navigation_button);

        titleView.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Title__MAX_40"));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(sessionBillingEnabled ? "Billing_Account_Enabled" : "Billing_Account_Disabled", new Bundle());
                if (sessionBillingEnabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", billingMode);
                    analytics.logEvent("Billing_Account_Set_Billing_Mode", bundle);
                }
                // The spinner is hidden again in both callbacks.
                progressBar.setVisibility(View.VISIBLE);
                // When billing is off, the account UUID and the mode are sent as null. When it is
                // on, the save button can only be clicked while isFormValid holds, and isFormValid
                // requires a non-null account.
                HomeAutomationApiClient.getInstance3().getApiService().putSiteBillingSettings(siteId, selreRo.getReporterId(),
                        new SiteBillingSettingsRequest(sessionBillingEnabled ? billingAccount.getSiteBillingAccountUUID() : null,
                                sessionBillingEnabled, sessionBillingEnabled ? billingMode : null
                        )).enqueue(new Callback<HAValidationResult>() {

                    @Override
                    public void onFailure(Call<HAValidationResult> call, Throwable error) {
                        progressBar.setVisibility(View.GONE);
                        reportFailure(error.getMessage(),"Error_Put_Billing_Settings");
                    }

                    @Override
                    public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                        progressBar.setVisibility(View.GONE);

                        // Only an HTTP success whose body status is "PASSED" finishes the screen.
                        // A 2xx response with any other status goes to reportApiError, the same as
                        // an HTTP error.
                        if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            reportApiError(response, "Error_Put_Billing_Settings");
                        }
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * While the form is invalid, the button is dimmed to half alpha and made unclickable.
     */
    private void updateSaveButton() {
        boolean formIsValid = isFormValid();
        saveButton.setAlpha(formIsValid ? 1.0f : 0.5f);
        saveButton.setClickable(formIsValid);
    }

    /**
     * Valid when billing is off, or when it is on with an account and a mode that is neither null
     * nor "NONE". For example, enabled with an account and mode "NONE" gives false.
     */
    private boolean isFormValid() {
        return (sessionBillingEnabled && (billingAccount != null && (billingMode != null && !billingMode.equals("NONE")))) || !sessionBillingEnabled;
    }

    /**
     * Draws only from the state fields, so it can follow any change. The chosen mode row gets the
     * Grey1 background and its check mark. The mode rows are restyled only while an account
     * exists; with no account they keep their last look, and the details section is hidden.
     */
    private void refreshUi() {
        enableToggle.setChecked(sessionBillingEnabled);
        if (billingAccount != null) {
            billingAccountName.setText(billingAccount.getBillingAccountName());
            accountDetailsLayout.setVisibility(View.VISIBLE);
            switch (billingMode) {
                case "SELECTED":
                    selectedSessionsCheck.setVisibility(View.VISIBLE);
                    allSessionsCheck.setVisibility(View.INVISIBLE);
                    allSessionsLayout.setBackgroundColor(getResources().getColor(ColorRes.White));
                    selectedSessionsLayout.setBackgroundColor(getResources().getColor(ColorRes.Grey1));
                    break;
                case "ALL":
                    selectedSessionsCheck.setVisibility(View.INVISIBLE);
                    allSessionsCheck.setVisibility(View.VISIBLE);
                    allSessionsLayout.setBackgroundColor(getResources().getColor(ColorRes.Grey1));
                    selectedSessionsLayout.setBackgroundColor(getResources().getColor(ColorRes.White));
                    break;
                default:
                    selectedSessionsCheck.setVisibility(View.INVISIBLE);
                    allSessionsCheck.setVisibility(View.INVISIBLE);
                    allSessionsLayout.setBackgroundColor(getResources().getColor(ColorRes.White));
                    selectedSessionsLayout.setBackgroundColor(getResources().getColor(ColorRes.White));
                    break;
            }
        } else {
            accountDetailsLayout.setVisibility(View.GONE);
            billingAccountName.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_None__MAX_25"));
        }
        // With billing disabled, the account row and both mode rows are greyed and locked, leaving
        // only the toggle usable.
        selectedSessionsLayout.setAlpha(sessionBillingEnabled ? 1.0f : 0.5f);
        selectedSessionsLayout.setClickable(sessionBillingEnabled);
        allSessionsLayout.setAlpha(sessionBillingEnabled ? 1.0f : 0.5f);
        allSessionsLayout.setClickable(sessionBillingEnabled);
        billingAccountRow.setAlpha(sessionBillingEnabled ? 1.0f : 0.5f);
        billingAccountRow.setClickable(sessionBillingEnabled);
        // The account name is shown darker when an account exists and lighter when the "none" text
        // is shown.
        billingAccountName.setTextColor(billingAccount != null ? getResources().getColor(ColorRes.Grey6) : getResources().getColor(ColorRes.Grey4));
    }

    /**
     * Handles only the picker's request code 122, and all three handled result codes set
     * settingsChanged. RESULT_OK takes the returned account and counts as an edit. 922 clears the
     * account and reloads the charger from the server. 288 re-reads the current account from the
     * LoadDevicesManager cache by its UUID. Any other result code, such as a cancel, changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 122:
                switch (resultCode) {
                    case RESULT_OK:
                        settingsChanged = true;
                        // A RESULT_OK reply is expected to carry an intent with this extra.
                        billingAccount = data.getParcelableExtra("selected_billing_account");
                        refreshUi();
                        updateSaveButton();
                        hasChanges = true;
                        break;
                    case 922:
                        settingsChanged = true;
                        billingAccount = null;
                        // Sets no hasChanges, because reloadDevices replaces the whole state with
                        // the server's values.
                        reloadDevices();
                        break;
                    case 288:
                        settingsChanged = true;
                        if (billingAccount != null) {
                            billingAccount = LoadDevicesManager.getInstance().getBillingAccountByUuid(billingAccount.getSiteBillingAccountUUID());
                        }
                        refreshUi();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a successful response while the activity is not finishing updates the state. Any other
     * response shows the generic error toast and logs the HTTP message.
     */
    private void reloadDevices() {
        HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, null).enqueue(new Callback<LoadDeviceResponse>() {
            @Override
            public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {
                reportFailure(t.getMessage(),"Error_Get_Load_Devices");
            }

            @Override
            public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
                if (response.isSuccessful() && !isFinishing()) {
                    for (SelreRo selreRoElement : response.body().getDevicesByType().getSelreRoDevices()) {
                        // If no element equals the current charger, the charger passed in is kept
                        // and its settings are read again.
                        if (selreRo.equals(selreRoElement)) {
                            selreRo = selreRoElement;
                            break;
                        }
                    }
                    // Fills the state the same way onCreate does, so the screen shows exactly what
                    // the server holds.
                    if (selreRo != null && selreRo.getBillingSettings() != null) {
                        billingAccount = selreRo.getBillingSettings().getSiteBillingAccountUUID() != null ? LoadDevicesManager.getInstance().getBillingAccountByUuid(selreRo.getBillingSettings().getSiteBillingAccountUUID()) : null;
                        billingMode = selreRo.getBillingSettings().getSessionBillingType() != null ? selreRo.getBillingSettings().getSessionBillingType() : billingMode;
                        sessionBillingEnabled = selreRo.getBillingSettings().isEnabledSessionBilling();
                    } else {
                        billingAccount = null;
                        billingMode = "ALL";
                        sessionBillingEnabled = false;
                    }
                    refreshUi();
                    updateSaveButton();
                } else {
                    String errorMessage = TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong");
                    Toast.makeText(BillingSettingsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    Bundle bundle = new Bundle();
                    bundle.putString("info", response.message());
                    analytics.logEvent("Error_Get_Load_Devices", bundle);
                }
            }
        });
    }

    /**
     * With edits pending, a dialog asks to discard them. OK returns RESULT_OK if the picker
     * changed accounts, and otherwise performs a normal back; Cancel stays on the screen. Without
     * edits, settingsChanged alone still makes back finish with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(TranslationManager.getInstance().translate("API_SelreRo_History_Discard_Changes__MAX_50"))
                    .setPositiveButton(TranslationManager.getInstance().translate("API_OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface doalog, int i) {
                            if (settingsChanged) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                BillingSettingsActivity.super.onBackPressed();
                            }
                        }
                    })
                    .setNegativeButton(TranslationManager.getInstance().translate("API_Cancel"), null);
            builder.create().show();
        } else if (settingsChanged) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
