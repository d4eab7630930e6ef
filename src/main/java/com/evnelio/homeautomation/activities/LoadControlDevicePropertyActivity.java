/*
 * Shows a load-control device's configuration as a form and lets the user edit the name, icon,
 * rated power and minimum on time. onCreate gets the device either from a serialized intent extra
 * or by id from DeviceStore, fills the form and applies view-only mode. Save checks the name and
 * both numbers, writing each accepted value into device.getConfig(), then shows a progress dialog
 * and sends the config through CallEnqueuer. updateCallback closes the dialog and, on success,
 * refreshes DeviceStore and returns the device in the result intent; otherwise it logs analytics
 * and shows a toast. The icon picker is a separate activity whose result onActivityResult loads
 * into the icon view.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.ValidationResult;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;

import java.io.IOException;
import java.lang.annotation.Annotation;

import core.AppContextHolder;
import compat.ContextColors;
import store.DeviceStore;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;
import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import app.state.ActivationAnalytics;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Registers itself as the click listener for the icon chooser and the cancel and save buttons, so
 * onClick tells them apart by view id.
 */
public class LoadControlDevicePropertyActivity extends HomeAutomationBaseActivity implements View.OnClickListener {

    /**
     * Upper bound used by validateRatedPower; the check is inclusive, so 100000 passes and
     * 100000.5 fails.
     */
    private static final Integer maxRatedPower = 100000;
    /**
     * The device being edited. Validation and save change its config in place, and this same
     * object is sent to the server and returned in the result intent.
     */
    private LoadControlElement device;
    private ImageView iconImage;
    /**
     * Icon key used to look up an icon path in LoadDeviceResponse.icons. It starts from the config
     * in onCreate, the picker can replace it, and save copies it back into the config.
     */
    private String iconName;
    private EditText nameInput, ratedPowerInput, minOnDurationInput;
    /**
     * Last values parsed by the validators, kept as fields so the range checks after each try
     * block can read them.
     */
    private Integer minOnTime;
    private Float ratedPower;
    /**
     * Read from the "site_id" extra, defaulting to 0. It is the path parameter of the update call
     * and the value sent with analytics events.
     */
    private Long siteId;
    /**
     * Shown on save. The error paths dismiss it and set it to null; the success path only
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private boolean viewOnlyMode;
    private Toolbar toolbar;

    //labels
    private TextView iconLabel, deviceNameLabel, ratedPowerLabel, minOnDurationLabel,
            hintLabel, propertiesTitle, manufacturerLabel, serialLabel, modelLabel, typeLabel;
    // for Analytics
    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Receives the result of sendDeviceUpdate. Only a successful response skips the closing toast.
     */
    private Callback<ValidationResult> updateCallback = new Callback<ValidationResult>() {
        @Override
        public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
            // Default message. It is replaced only when a non-403 error body parses into a
            // ValidationResult.
            String errorMessage = TranslationManager.getInstance().translate("API_LoadControl_Activate_Failed_to_Change_Configuration");

            // A null response skips both branches and reaches the toast with the default message.
            if (response != null) {
                if (response.isSuccessful()) {
                    ActivationAnalytics.getInstance().reportApiCall();
                    // updatedDevice is the same reference as device, so updateConfigToModel also
                    // changes the object placed in the result intent.
                    LoadControlElement updatedDevice = device;
                    updatedDevice.updateConfigToModel();

                    // The store is refreshed before finishing, and both outcomes return the
                    // device. A refresh failure sets result code 0, the value of
                    // Activity.RESULT_CANCELED; a successful refresh sets -1, the value of
                    // Activity.RESULT_OK.
                    DeviceStore.getInstance().refresh(new DeviceStore.RefreshListener() {
                        @Override
                        public void onRefreshFailed() {
                            progressDialog.dismiss();

                            Intent intent = new Intent();
                            intent.putExtra("Device_Details", device);
                            setResult(0, intent);

                            finish();
                        }

                        @Override
                        public void onRefreshSucceeded() {
                            progressDialog.dismiss();

                            Intent intent = new Intent();
                            intent.putExtra("Device_Details", device);
                            setResult(-1, intent);

                            finish();
                        }
                    });

                    // Returning here keeps the error toast at the end of onResponse from showing
                    // after a successful update.
                    return;
                }
                else {
                    // Any exception from dismissing is swallowed. The finally block always clears
                    // the field, so later checks find no dialog.
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch(Exception e){
                    }finally {
                        progressDialog = null;
                    }

                    //Analytics
                    tracker.send(new HitBuilders.EventBuilder("Error", "Update Device Config")
                            .setLabel(response.message())
                            .setValue(siteId)
                            .build());

                    Bundle bundle = new Bundle();
                    bundle.putString("info", response.message());
                    bundle.putString("label", "" + String.valueOf(siteId));
                    firebaseAnalytics.logEvent("Error_Update_Device_Config", bundle);


                    // A 403 response finishes with result code 100 for the caller. Control then
                    // still reaches the toast below, which shows the default message.
                    if (response.code() == 403)
                    {
                        LoadControlDevicePropertyActivity.this.setResult(100);
                        LoadControlDevicePropertyActivity.this.finish();
                    }
                    else if (response.errorBody() != null) {
                        // Builds a converter from MainApiClient's JSON Retrofit instance so the
                        // error body can be read as a ValidationResult. If conversion throws
                        // IOException, the default message stays.
                        Converter<ResponseBody, ValidationResult> converter = MainApiClient.getInstance().getJsonRetrofit().responseBodyConverter(ValidationResult.class, new Annotation[0]);

                        try {
                            ValidationResult result = converter.convert(response.errorBody());
                            errorMessage = result.getLocalizedErrorDescription();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Runs for every unsuccessful case: a null response, a 403, or any other error code.
            FileLogger.showLongToast(LoadControlDevicePropertyActivity.this, errorMessage);
        }

        @Override
        public void onFailure(Call<ValidationResult> call, Throwable e) {
            // Transport-level failure, so there is no response body to parse. It does the same
            // cleanup and analytics as the error branch, with the exception message as the label,
            // and shows a short toast with the default message.
            String errorMessage = TranslationManager.getInstance().translate("API_LoadControl_Activate_Failed_to_Change_Configuration");

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch(Exception ex){
            }finally {
                progressDialog = null;
            }

            //Analytics
            tracker.send(new HitBuilders.EventBuilder("Error", "Update Device Config")
                    .setLabel(e.getMessage())
                    .setValue(siteId)
                    .build());

            Bundle bundle = new Bundle();
            bundle.putString("info", e.getMessage());
            bundle.putString("label", "" + String.valueOf(siteId));
            firebaseAnalytics.logEvent("Error_Update_Device_Config", bundle);

            FileLogger.showShortToast(LoadControlDevicePropertyActivity.this, errorMessage);
        }
    };

    /**
     * Chooses the toolbar layout by package name. It must run after setContentView, because it
     * looks up the stub, and before bindLabels, which reads the toolbar field.
     */
    private void setupToolbar()
    {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");

        //set layout depends on the type of application
        ViewStub toolBarStub = (ViewStub) findViewById(IdRes.toolbar_stub);
        if (isHomeowner) {
            toolBarStub.setLayoutResource(LayoutRes.homeowner_toolbar);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.homeowner_status_bar));
        } else {
            toolBarStub.setLayoutResource(LayoutRes.default_toolbar);
        }
        // Inflating replaces the stub with the chosen layout, which is why the toolbar id can only
        // be found after this call.
        toolBarStub.inflate();

        //setup the new toolbar
        toolbar = (Toolbar) findViewById(IdRes.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Needs the label views, toolbar and device to be set already, so onCreate calls it near the
     * end.
     */
    private void bindLabels()
    {
        //set text from translation manager
        iconLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Icon"));
        deviceNameLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Name"));
        ratedPowerLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Rated_Power"));
        minOnDurationLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Min_On_Duration"));
        propertiesTitle.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Properties_Title"));
        serialLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Serial"));
        manufacturerLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Manufacturer"));
        modelLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Model"));
        typeLabel.setText(TranslationManager.getInstance().translate("API_LoacControl_Device_Type"));
        hintLabel.setText(TranslationManager.getInstance().translate(TranslationManager.loadControlShortMinute));

        //update app bar title
        TextView textView = (TextView) toolbar.findViewById(IdRes.toolbar_title);

        // The custom title view is used only when it exists and the app name matches. Otherwise
        // the action bar's own title shows the same formatted text with the device name.
        if (textView != null && "myEvneLioApplication".equalsIgnoreCase(AppContextHolder.getInstance().getAppName())) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(TranslationManager.getInstance().format("API_LoadControl_Device_Properties_Page_Title", device.getDeviceName()));
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(TranslationManager.getInstance().format("API_LoadControl_Device_Properties_Page_Title", device.getDeviceName()));
        }
    }

    /**
     * Returns false, with an error set on the input, when the text is not an integer or lies
     * outside 0 to 1440. The parsed value is written into the config before the range check, so a
     * value such as 2000 is stored even though false is returned.
     */
    private Boolean validateMinOnDuration() {
        try {
            String textInput = minOnDurationInput.getText().toString();
            minOnTime = Integer.parseInt(textInput);

            // Compares as strings. A config value of 30 and an input of "30" send no event. A null
            // config value becomes "null", so any input counts as a change.
            if (!(String.valueOf(device.getConfig().getMinOnTime()).equalsIgnoreCase(minOnTime.toString()))){
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Edit Min Duration")
                        .setLabel(minOnTime.toString())
                        .setValue(siteId)
                        .build());

                final Bundle bundle = new Bundle();
                bundle.putString("value", minOnTime.toString());
                bundle.putString("label", ""+siteId);
                firebaseAnalytics.logEvent("HA_Edit_Min_Duration", bundle);
            }
            device.getConfig().setMinOnTime(minOnTime);
        } catch (Exception e) {
            minOnDurationInput.setError(TranslationManager.getInstance().translate("API_LoadControl_Details_RatedPower_Invalid_Min_On_Time"));
            return Boolean.valueOf(false);
        }

        // Inclusive range check: 0 and 1440 pass, while -1 and 1441 fail with the same message as
        // a parse error.
        if ((minOnTime < 0) || (minOnTime > 1440)) {
            minOnDurationInput.setError(TranslationManager.getInstance().translate("API_LoadControl_Details_RatedPower_Invalid_Min_On_Time"));
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    /**
     * Works like validateMinOnDuration. It parses a float, logs an analytics event if the value
     * changed, stores it in the config, then checks the range.
     */
    private Boolean validateRatedPower() {
        try {
            String textInput = ratedPowerInput.getText().toString();
            ratedPower = Float.parseFloat(textInput);
            // Float.equals needs both the boxed type and the value to match, so a null config
            // value always counts as a change.
            if (!(ratedPower.equals(device.getConfig().getRatedPower()))){
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Edit Rated Power")
                        .setLabel(ratedPower.toString())
                        .setValue(siteId)
                        .build());

                final Bundle bundle = new Bundle();
                bundle.putString("value", ratedPower.toString());
                bundle.putString("label", ""+siteId);
                firebaseAnalytics.logEvent("HA_Edit_Rated_Power", bundle);
            }
            device.getConfig().setRatedPower(ratedPower);
        } catch (Exception e) {
            ratedPowerInput.setError(TranslationManager.getInstance().translate("API_LoadControl_Details_RatedPower_Invalid_Number"));
            return Boolean.valueOf(false);
        }

        // Inclusive range from 1.0 to maxRatedPower. The "0" that onCreate shows for a missing
        // value fails, as does "0.5".
        if ((ratedPower < 1.0F) || (ratedPower > maxRatedPower)) {
            ratedPowerInput.setError(TranslationManager.getInstance().translate("API_LoadControl_Details_RatedPower_Invalid_Number"));
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    /**
     * Starts an ActivationAnalytics call, then sends the current config for the device's reporter
     * id. The outcome arrives in updateCallback.
     */
    void sendDeviceUpdate() {
        ActivationAnalytics.getInstance().startApiCall(this, siteId, device.getDeviceName(), "Device Settings Change");

        CallEnqueuer.enqueue(
            HomeAutomationApiClient.getInstance3().getApiService().updateDeviceConfig(siteId, device.getReporterId(), device.getConfig()),
            updateCallback
        );
    }

    /**
     * Accepts RESULT_OK or 43 and does not check requestCode, but only RESULT_OK changes anything.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) || (resultCode == 43)) {

            if (resultCode == Activity.RESULT_OK)
            {
                iconName = data.getStringExtra("image_tag");
                if (iconName != null) {
                    device.getConfig().setIconName(iconName);
                    // Builds the icon URL from the API base URL, passed through
                    // UiUtils.replaceLast, plus the icon path mapped to the new key. Picasso then
                    // loads it into iconImage with a placeholder.
                    String url = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + (String) LoadDeviceResponse.icons.get(iconName);
                    MainApiClient.getPicasso().load(url).fit().placeholder(DrawableRes.device_icon_placeholder).centerInside().into(iconImage);
                }
            }
        }
    }

    /**
     * Always returns RESULT_CANCELED with an empty intent. From API 21 it finishes after the
     * transition so the shared icon element can animate back.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        if (Build.VERSION.SDK_INT >= 21) //Lollipop
            finishAfterTransition();
        else
            finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.choose_icon_layout) { /* choose icon */
            // The double-click guard keeps a quick second tap from opening the picker twice.
            if (UiUtils.isDoubleClick()) {
                return;
            }

            Intent intent = new Intent(this, SelectDeviceIconActivity.class);
            intent.putExtra("Device_Details", this.device);
            // The picker receives the current device. Its result is handled in onActivityResult.
            this.startActivityForResult(intent, 20);
        }
        else if (id == IdRes.cancel_button) /* Cancel button */ {
            onBackPressed();
        }
        else if (id == IdRes.save_button) { /* Save button */
            // The name is trimmed, so input of only spaces counts as empty. The field is cleared
            // and shows an error.
            String name = nameInput.getText().toString().trim();

            if (name.isEmpty()) {
                nameInput.setText(null);
                nameInput.setError(TranslationManager.getInstance().translate(TranslationManager.loadControlDeviceNameEmpty));
                return;
            }

            // The name and icon go into the config before the double-click guard and the
            // validators. They are kept even if the save stops early.
            device.getConfig().setDeviceName(name);
            device.getConfig().setIconName(iconName);

            if (UiUtils.isDoubleClick()) {
                return;
            }

            // Because of short-circuit evaluation, rated power is not checked when the minimum on
            // time fails, so only one field error appears at a time.
            if (!(validateMinOnDuration().booleanValue() &&validateRatedPower().booleanValue())) {
                return;
            }

            // The dialog is indeterminate and uses an empty title. updateCallback dismisses it
            // whatever the outcome.
            progressDialog = ProgressDialog.show(this, "", TranslationManager.getInstance().translate("API_Updating"), true);
            sendDeviceUpdate();
        }
    }

    /**
     * The order matters: the layout comes first, then the toolbar, the device lookup, the views,
     * filling the form, the labels, and last the analytics objects.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());

        // Only the homeowner package locks portrait, and only on devices that are not large
        // tablets.
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            this.setRequestedOrientation(isLargeTablet ?
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String deviceId;

        setContentView(LayoutRes.activity_load_control_device_property);

        //Toolbar setup
        setupToolbar();


        //get device from activity input
        if (this.getIntent().hasExtra("Device_Details")) {
            // A serialized device extra takes priority over the id lookup.
            this.device = (LoadControlElement)this.getIntent().getSerializableExtra("Device_Details");
        }
        else {
            deviceId = this.getIntent().getStringExtra("Device_Details_ID");
            this.device = DeviceStore.getInstance().getDeviceById(deviceId);
            // An unknown id finishes the activity and returns, so nothing after this runs.
            if (this.device == null) {
                finish();
                return;
            }
        }

        // load device properties
        this.viewOnlyMode = this.getIntent().getBooleanExtra("VIEW_ONLY_MODE", false);
        this.siteId = Long.valueOf(this.getIntent().getLongExtra("site_id", 0));

        // load form controls
        this.iconLabel = (TextView)this.findViewById(IdRes.icon_label);
        this.deviceNameLabel = (TextView)this.findViewById(IdRes.device_name_label);
        this.ratedPowerLabel = (TextView)this.findViewById(IdRes.rated_power_label);
        this.minOnDurationLabel = (TextView)this.findViewById(IdRes.min_on_duration_label);
        this.hintLabel = (TextView)this.findViewById(IdRes.minutes_label);
        this.propertiesTitle = (TextView)this.findViewById(IdRes.properties_title);
        this.serialLabel = (TextView)findViewById(IdRes.serial_label);
        this.manufacturerLabel = (TextView)findViewById(IdRes.manufacturer_label);
        this.modelLabel = (TextView)findViewById(IdRes.model_label);
        this.typeLabel = (TextView)findViewById(IdRes.type_label);
        TextView serialOutput = (TextView)findViewById(IdRes.serial_value);
        TextView manufacturerOutput = (TextView)findViewById(IdRes.manufacturer_value);
        TextView modelOutput = (TextView)findViewById(IdRes.model_value);
        TextView typeOutput = (TextView)findViewById(IdRes.type_value);
        LinearLayout chooseIcon = (LinearLayout)this.findViewById(IdRes.choose_icon_layout);
        ImageView editImage = (ImageView)this.findViewById(IdRes.edit_icon_image);
        Button cancelButton = (Button)this.findViewById(IdRes.cancel_button);
        Button saveButton = (Button)this.findViewById(IdRes.save_button);
        LinearLayout buttonArea = (LinearLayout)this.findViewById(IdRes.buttons_layout);

        this.iconImage = (ImageView)this.findViewById(IdRes.device_icon);

        // The transition name lets the icon animate as a shared element between this activity and
        // the other activity.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            //add a shared element for animation between 2 activities
            iconImage.setTransitionName("shared_element_load_control_image_edit");
        }

        this.ratedPowerInput = (EditText)this.findViewById(IdRes.rated_power_input);
        this.minOnDurationInput = (EditText)this.findViewById(IdRes.min_on_duration_input);
        this.nameInput = (EditText)this.findViewById(IdRes.device_name_input);

        // apply translation
        cancelButton.setText(TranslationManager.getInstance().translate("API_Cancel"));
        saveButton.setText(TranslationManager.getInstance().translate("API_Save"));

        // Resets the action bar display flags after setupToolbar. The title is set later in
        // bindLabels.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // load details
        if (device != null) {
            nameInput.setText(device.getConfig().getDeviceName());
            iconName = device.getConfig().getIconName();
        }

        // load picture
        if (iconName != null) {
            String url = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + (String) LoadDeviceResponse.icons.get(iconName);
            MainApiClient.getPicasso().load(url).placeholder(DrawableRes.device_icon_placeholder).fit().centerInside().into(iconImage);
        }

        // set edit controls enable state
        nameInput.setEnabled(!viewOnlyMode);
        ratedPowerInput.setEnabled(!viewOnlyMode);
        minOnDurationInput.setEnabled(!viewOnlyMode);
        // View-only mode disables the inputs, removes their underlines, hides the edit indicator,
        // hides the buttons and the edit icon, and disables the icon chooser.
        if (viewOnlyMode) {
            nameInput.setBackground(null);
            ratedPowerInput.setBackground(null);
            minOnDurationInput.setBackground(null);

            findViewById(IdRes.edit_mode_indicator).setVisibility(View.INVISIBLE);
        }

        // setup button area if relevant
        buttonArea.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);
        editImage.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);
        chooseIcon.setEnabled(!viewOnlyMode);

        // setup event handlers
        chooseIcon.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        serialOutput.setText(this.device.getSerialNumber());
        manufacturerOutput.setText(this.device.getManufacturer());
        modelOutput.setText(this.device.getModel());
        typeOutput.setText(TranslationManager.getInstance().translate("API_LoadControl_DeviceType_" +this.device.getDeviceType()));


        if (this.device.getConfig().getRatedPower() != null) {
            // The rated power is shown as a truncated integer, so 2.7 appears as "2". Saving again
            // then stores 2.
            Integer ratedPower = this.device.getConfig().getRatedPower().intValue();
            ratedPowerInput.setText(ratedPower != null ? ratedPower.toString() : "0");
        } else {
            ratedPowerInput.setText("0");
        }

        minOnDurationInput.setText(this.device.getConfig().getMinOnTime() != null ? this.device.getConfig().getMinOnTime().toString() : "0");

        // Gives focus to the icon label instead of the first text field when the screen opens.
        iconLabel.setFocusable(true);
        iconLabel.setFocusableInTouchMode(true);
        iconLabel.requestFocus();

        // Called once the device and the toolbar are both in place, because it formats the title
        // with the device name.
        bindLabels();

        //Get instance of tracker
        tracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The toolbar's up arrow goes through onBackPressed, so it also returns
            // RESULT_CANCELED.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
