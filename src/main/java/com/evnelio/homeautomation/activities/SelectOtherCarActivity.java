/*
 * Lets the user enter or edit a user-defined car for a site: manufacturer, model, year, alias,
 * energy distance and licence plate. It then sends the car to the home automation API. onCreate
 * reads the site id, the edit flag and, in edit mode, the existing appliance from the intent, then
 * binds views, builds the toolbar and year spinner, and wires the save button and text watchers
 * before prefilling the fields. The year listener and every text watcher recompute whether Save is
 * enabled from the shared year field and the current inputs. Saving converts the entered distance
 * into the scaled, miles-based value the request carries, calls the create or update endpoint, and
 * finishes with RESULT_OK when the reply status is "PASSED".
 */
package com.evnelio.homeautomation.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.evnelio.common.models.Appliance;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.SaveApplianceDetailsResult;
import com.evnelio.common.models.definedSiteApplianceRequest;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.views.FloatingLabelInSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.LocaleProvider;
import app.ui.adapters.DisabledFirstItemAdapter;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import compat.ContextColors;
import core.AppContextHolder;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class SelectOtherCarActivity extends HomeAutomationBaseActivity {

    /**
     * Site id from the "site_id" extra, 0 when absent. It is passed to both the create and update
     * calls and used as the value and label of the error analytics events.
     */
    private long siteId;
    /**
     * Set from the id in a successful create response, just before the activity finishes.
     */
    private String applianceId;

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;

    private EditText manufacturerInput;
    private EditText modelInput;
    private EditText aliasInput;
    private EditText distanceInput;
    private EditText licensePlateInput;
    private FloatingLabelInSpinner yearSpinner;
    private Button saveButton;

    /**
     * Both analytics handles are fetched in onCreate and used only inside the save callbacks, for
     * error events and for the added/updated events.
     */
    private com.google.android.gms.analytics.Tracker analyticsTracker;
    private com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;

    /**
     * Selected manufacturing year, where 0 means no year is chosen. Save stays disabled and the
     * click handler rejects the form while it is 0, so only the year spinner listener can unlock
     * saving.
     */
    private Integer year = 0;
    /**
     * Set only in edit mode, from the "SITE_APPLIANCE" extra. populateFields and the update call
     * both read it, so they rely on editMode having been true in onCreate.
     */
    private Appliance appliance;
    /**
     * True when the "is_from_edit_appliance" extra is set. It decides whether fields are prefilled
     * and whether Save calls update or create.
     */
    private boolean editMode = false;

    /**
     * Reacts to year choices and also to the posted selections made by populateFields. Position 0
     * is the placeholder entry that setupYearSpinner inserts, so choosing it only clears the
     * floating label and leaves year as it was.
     */
    private AdapterView.OnItemSelectedListener yearSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            if (position == 0) {
                yearSpinner.setLabel("");
                return;
            }
            // The selected view is cast to a LinearLayout whose first child is the TextView
            // holding the year text. This matches the spinner item layout installed in
            // setYearAdapter.
            LinearLayout l = (LinearLayout) selectedItemView;
            if (l != null) {
                TextView item = (TextView) l.getChildAt(0);
                // A row showing the translated placeholder text resets year to 0. This covers the
                // case where the placeholder appears at a position other than 0.
                if (item.getText().toString().equals(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Year"))) {
                    SelectOtherCarActivity.this.year = 0;
                    return;
                }

                // Every other row comes from the Calendar loop in setupYearSpinner, so its text is
                // a plain number, for example "2021" parses to 2021.
                SelectOtherCarActivity.this.year = Integer.valueOf(item.getText().toString());
                yearSpinner.setLabel(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Year"));

                // Same rule as the text watchers: a nonzero year, non-blank manufacturer, model
                // and alias, and a distance that parses to a number. The licence plate is not part
                // of it.
                boolean isEnabled = year != null && year != 0 && getManufacturer().trim() != null && !getManufacturer().trim().equals("") &&
                        getModel().trim() != null && !getModel().trim().equals("") &&
                        getAlias().trim() != null && !getAlias().trim().equals("") &&
                        getEnergyDistance() != null && !getEnergyDistance().equals("");

                setViewEnabled(saveButton, isEnabled);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Changes the enabled flag, clickability and alpha together, so a disabled view both ignores
     * taps and looks dimmed at half opacity. Buttons also swap between the enabled and disabled
     * background drawables.
     */
    private void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);

        if (view instanceof Button) {
            view.setBackground(enabled ? getResources().getDrawable(DrawableRes.buttonEnabledBackground) : getResources().getDrawable(DrawableRes.buttonDisabledBackground));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only for the homeowner package on screens that are not large tablets.
        // Large tablets get an unspecified orientation, and other packages keep whatever the
        // manifest sets.
        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        
        String packageName = AppContextHolder.getInstance().getContext().getPackageName();
        if (packageName.equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isLargeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(LayoutRes.activitySelectOtherCar);

        // A missing "site_id" extra falls back to 0, and a missing edit flag to false, which puts
        // the activity in create mode.
        siteId = getIntent().getLongExtra("site_id", 0);
        String selreRoExternalId = getIntent().getStringExtra("selrero_id");
        long deviceId = getIntent().getLongExtra("device_id", 0);
        String siteCountry = getIntent().getStringExtra("site_country");

        editMode = getIntent().getBooleanExtra("is_from_edit_appliance", false);
        if (editMode) {
            appliance = getIntent().getParcelableExtra("SITE_APPLIANCE");
        }

        this.analyticsTracker = AnalyticsProvider.getInstance().getTracker();
        this.firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);

        // bindViews runs first because every later step uses the fields it fills. The year adapter
        // is built before populateFields posts a selection index against it. The watchers are
        // attached before populateFields, so its setText calls already re-evaluate the Save
        // button.
        bindViews();
        setupToolbar();
        setupYearSpinner();
        setupSaveButton();
        setupTextWatchers();

        populateFields();
    }

    /**
     * Works only in edit mode. It rebuilds the same year list as setupYearSpinner but without the
     * placeholder, so an index into this list plus one equals the adapter position. yearIndex
     * starts at 1 for that reason.
     */
    private void populateFields() {
        if (editMode) {
            List<String> years = new ArrayList<>();
            boolean found = false;
            int yearIndex = 1;

            Calendar currentYear = Calendar.getInstance();
            currentYear.add(Calendar.YEAR, 1);

            // The list runs from next year down to 2000, because the loop stops once the calendar
            // reaches 1999. If the current year is Y, the list is Y+1, Y, Y-1 and so on, so a
            // stored year of Y-1 sits at i = 2 and adapter position 3.
            while (currentYear.get(Calendar.YEAR) != 1999) {
                years.add("" + currentYear.get(Calendar.YEAR));

                currentYear.add(Calendar.YEAR, -1);
            }

            Integer year = appliance.getManufacturerYear();

            for (int i = 0; i < years.size(); i++) {
                String s = years.get(i);
                if (s.equals(String.valueOf(year))) {
                    final int finalI = yearIndex;
                    // The selection is posted to the spinner's queue instead of being set
                    // directly, so it runs after onCreate's setup has finished. The resulting
                    // selection event goes through yearSelectedListener, which stores the year and
                    // shows the label.
                    yearSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            yearSpinner.setSelection(finalI);
                        }
                    });
                    found = true;
                    break;
                }
                yearIndex++;
            }

            // A year outside the list, or a null year (which compares as the text "null"), selects
            // the placeholder, so year stays 0 and Save stays disabled.
            if (!found) {
                yearSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        yearSpinner.setSelection(0);
                    }
                });
            }

            // The stored value is scaled down by 1000 and kept in miles; metric units show kilometres
            Float energyDistance = Float.valueOf(appliance.getEnergyDistance().toString()) * 1000;
            // A null unit system is treated as imperial here, as it is in bindViews and the save
            // handler, so the hint, prefill and conversion always agree.
            String unitSystem = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
            boolean isImperial = unitSystem == null || unitSystem.equals("Imperial");
            // For example, a stored 0.004 becomes 4.0 miles per kWh in imperial units, or 4.0 ×
            // 1.609344 ≈ 6.437 km per kWh in metric units.
            Float distanceValue = isImperial ? energyDistance : energyDistance * 1.609344f;

            manufacturerInput.setText(appliance.getManufacturer());
            modelInput.setText(appliance.getModel());
            aliasInput.setText(appliance.getAlias());
            // String.valueOf on a Float always yields decimal form, so a whole number shows as
            // "4.0".
            distanceInput.setText(String.valueOf(distanceValue));
            licensePlateInput.setText(appliance.getLicensePlate());
        }
    }

    /**
     * Chooses one of two toolbar layouts for the stub based on the package name; only the
     * homeowner package also recolours the status bar. The toolbar lookup has to come after
     * inflate, because the toolbar view exists only once the stub has been replaced.
     */
    private void setupToolbar() {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub toolbarStub = (ViewStub) findViewById(IdRes.toolbarStub);
        if (isHomeowner) {
            toolbarStub.setLayoutResource(LayoutRes.homeownerToolbar);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.statusBar));
        } else {
            toolbarStub.setLayoutResource(LayoutRes.defaultToolbar);
        }

        toolbarStub.inflate();


        toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow. A tap on it arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_Cars_User_Defined_Car_Title__MAX_60"));

        toolbar.setTitleTextColor(getResources().getColor(isHomeowner ? ColorRes.homeownerToolbarTitle : ColorRes.defaultToolbarTitle));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item behaves like Back; every other item falls through to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Resolves all form views into fields. It sets the distance hint from the unit system, so the
     * number the user types is in the unit that the save handler converts from.
     */
    private void bindViews() {
        progressBar = (ProgressBar) findViewById(IdRes.progressBar);
        contentLayout = (LinearLayout) findViewById(IdRes.contentLayout);

        TextView title =  (TextView)findViewById(IdRes.carDetailsTitle);

        manufacturerInput = (EditText) findViewById(IdRes.manufacturerInput);
        modelInput = (EditText) findViewById(IdRes.modelInput);
        aliasInput = (EditText) findViewById(IdRes.aliasInput);
        distanceInput = (EditText) findViewById(IdRes.distanceInput);
        licensePlateInput = (EditText) findViewById(IdRes.licensePlateInput);
        yearSpinner = (FloatingLabelInSpinner) findViewById(IdRes.yearSpinner);
        saveButton = (Button) findViewById(IdRes.saveButton);

        TextInputLayout manufacturerEditHolder = (TextInputLayout) findViewById(IdRes.manufacturerInputLayout);
        TextInputLayout modelEditHolder = (TextInputLayout) findViewById(IdRes.modelInputLayout);
        TextInputLayout aliasEditHolder = (TextInputLayout) findViewById(IdRes.aliasInputLayout);
        TextInputLayout distanceEditHolder = (TextInputLayout) findViewById(IdRes.distanceInputLayout);
        TextInputLayout licensePlateEditHolder = (TextInputLayout) findViewById(IdRes.licensePlateInputLayout);

        String unitSystem = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
        boolean isImperial = unitSystem == null || unitSystem.equals("Imperial");

        if (isImperial) {
            distanceEditHolder.setHint(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Miles_Per_KWh__MAX_25"));
        } else {
            distanceEditHolder.setHint(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_KM_Per_KWh__MAX_25"));
        }

        // Position 0 is the "Year" placeholder once setupYearSpinner installs its adapter.
        yearSpinner.setSelection(0);

        saveButton.setText(TranslationManager.getInstance().translate("API_Save"));
    }

    /**
     * Builds the year entries from next year down to 2000 and puts the translated "Year"
     * placeholder at index 0. This is the layout that populateFields' index arithmetic and the
     * listener's position check both depend on.
     */
    private void setupYearSpinner() {
        List<String> years = new ArrayList<>();

        Calendar currentYear = Calendar.getInstance();
        currentYear.add(Calendar.YEAR, 1);

        while (currentYear.get(Calendar.YEAR) != 1999) {
            years.add("" + currentYear.get(Calendar.YEAR));

            currentYear.add(Calendar.YEAR, -1);
        }

        years.add(0, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Year"));
        setYearAdapter(years);
        // The listener is attached after the adapter, so selection events refer to this list.
        yearSpinner.setOnItemSelectedListener(yearSelectedListener);
    }

    /**
     * Validates the form in a fixed order, showing a toast and returning at the first failure. It
     * then converts the distance and calls update in edit mode or create otherwise.
     */
    private void setupSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar is shown before validation runs.
                progressBar.setVisibility(View.VISIBLE);

                String manufacturer = getManufacturer().trim();
                String model = getModel().trim();
                Integer year = SelectOtherCarActivity.this.year;
                String alias = getAlias().trim();
                // getEnergyDistance returns null for an empty field. This line relies on Save
                // being disabled until the distance field holds a number.
                Float milesPerKWh = getEnergyDistance().floatValue();
                String licensePlate = getLicensePlate().trim();

                if (UiUtils.containsEmoji(String.valueOf(milesPerKWh)) || TextUtils.isEmpty(String.valueOf(milesPerKWh))) {
                    FileLogger.showShortToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_Miles_Per_KWh_Message__MAX_50"));
                    return;
                }

                // A licence plate may be empty, but more than 20 characters or any emoji rejects
                // the form.
                if (UiUtils.containsEmoji(licensePlate) || licensePlate.length() > 20) {
                    FileLogger.showShortToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_License_Plate_Message__MAX_50"));
                    return;
                }

                if (TextUtils.isEmpty(alias)) {
                    FileLogger.showShortToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_License_Plate_Message__MAX_50"));
                    return;
                }

                if (TextUtils.isEmpty(model)) {
                    FileLogger.showShortToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_License_Plate_Message__MAX_50"));
                    return;
                }

                // A year of 0 means nothing valid was picked in the spinner.
                if (SelectOtherCarActivity.this.year == 0) {
                    FileLogger.showShortToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_License_Plate_Message__MAX_50"));
                    return;
                }

                if (TextUtils.isEmpty(manufacturer)) {
                    FileLogger.showShortToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_License_Plate_Message__MAX_50"));
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                setViewEnabled(saveButton, true);

                if (!editMode) {
                    // Sent scaled down by 1000 and in miles; metric input is converted from kilometres
                    milesPerKWh = milesPerKWh / 1000;
                    // For example, an imperial entry of 4 is sent as 0.004. A metric entry of
                    // 6.437376 km per kWh becomes 0.006437376 after dividing by 1000, then ×
                    // 0.6213712 ≈ 0.004. This is the reverse of the conversion in populateFields.
                    Float distanceValue = milesPerKWh;
                    String unitSystem = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
                    boolean isImperial = unitSystem == null || unitSystem.equals("Imperial");
                    if (!isImperial) {
                        distanceValue = milesPerKWh * 0.6213712f;
                    }
                    // Creates a new appliance of type "VEHICLE" for siteId. The Retrofit callback
                    // below handles both transport errors and HTTP replies.
                    CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().saveAppliance(new definedSiteApplianceRequest(manufacturer, year, model, alias, licensePlate, new definedSiteApplianceRequest.OverriddenDetailRequest(distanceValue), "VEHICLE"), siteId), new Callback<SaveApplianceDetailsResult>() {

                        @Override
                        public void onFailure(Call<SaveApplianceDetailsResult> call, Throwable throwable) {
                            // Reached on network or transport errors. It shows the raw exception
                            // message, logs an error event to both analytics services with the
                            // site id, and ends the loading state.
                            FileLogger.showShortToast(SelectOtherCarActivity.this, throwable.getMessage());

                            analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(throwable.getMessage()).setValue(siteId).build());
                            android.os.Bundle bundle = new android.os.Bundle();
                            bundle.putString("info", throwable.getMessage());
                            bundle.putString("label", "" + siteId);
                            firebaseAnalytics.logEvent("Error_Update_Car_Details", bundle);

                            setLoading(false);
                        }

                        @Override
                        public void onResponse(Call<SaveApplianceDetailsResult> call, Response<SaveApplianceDetailsResult> response) {
                            // A 2xx reply still counts as saved only when its body status is
                            // "PASSED"; any other body shows the generic save error.
                            if (response.isSuccessful()) {
                                progressBar.setVisibility(View.GONE);
                                SaveApplianceDetailsResult result = response.body();
                                if (result != null && result.getStatus().equals("PASSED")) {
                                    FileLogger.showLongToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Schedule_Saving_Toast"));
                                    // On success the new id is kept, RESULT_OK tells the caller a
                                    // car was added, and the activity closes.
                                    applianceId = result.getId();
                                    setResult(android.app.Activity.RESULT_OK);
                                    android.os.Bundle bundle = new android.os.Bundle();
                                    firebaseAnalytics.logEvent("User_Defined_Car_Added", bundle);
                                    finish();
                                } else {
                                    FileLogger.showLongToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
                                    setLoading(false);
                                }
                            } else {
                                FileLogger.showLongToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
                                setLoading(false);

                                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(response.message()).setValue(siteId).build());
                                android.os.Bundle bundle = new android.os.Bundle();
                                bundle.putString("info", response.message());
                                bundle.putString("label", "" + siteId);
                                firebaseAnalytics.logEvent("Error_Update_Car_Details", bundle);
                            }
                        }
                    });
                } else {
                    // Same scaling and kilometre-to-mile conversion as the create branch, so edits
                    // and new cars send values in the same unit.
                    milesPerKWh = milesPerKWh / 1000;
                    Float distanceValue = milesPerKWh;
                    String unitSystem = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
                    boolean isImperial = unitSystem == null || unitSystem.equals("Imperial");
                    if (!isImperial) {
                        distanceValue = milesPerKWh * 0.6213712f;
                    }
                    // Updates the existing appliance identified by appliance.getId() under siteId.
                    // The appliance was only loaded because editMode was true.
                    CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().updateAppliance(new definedSiteApplianceRequest(manufacturer, year, model, alias, licensePlate, new definedSiteApplianceRequest.OverriddenDetailRequest(distanceValue), "VEHICLE"), siteId, appliance.getId()), new Callback<HAValidationResult>() {

                        @Override
                        public void onFailure(Call<HAValidationResult> call, Throwable throwable) {
                            FileLogger.showShortToast(SelectOtherCarActivity.this, throwable.getMessage());

                            analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(throwable.getMessage()).setValue(siteId).build());
                            android.os.Bundle bundle = new android.os.Bundle();
                            bundle.putString("info", throwable.getMessage());
                            bundle.putString("label", "" + siteId);
                            firebaseAnalytics.logEvent("Error_Update_Car_Details", bundle);

                            setLoading(false);
                        }

                        @Override
                        public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                            if (response.isSuccessful()) {
                                HAValidationResult result = response.body();
                                // Only a "PASSED" status sets RESULT_OK and closes the screen;
                                // other statuses keep the form open for another try.
                                if (result != null && result.getStatus().equals("PASSED")) {
                                    setResult(android.app.Activity.RESULT_OK);
                                    android.os.Bundle bundle = new android.os.Bundle();
                                    firebaseAnalytics.logEvent("User_Defined_Car_Updated", bundle);
                                    finish();
                                } else {
                                    FileLogger.showLongToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
                                    setLoading(false);
                                }
                            } else {
                                FileLogger.showLongToast(SelectOtherCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
                                setLoading(false);

                                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(response.message()).setValue(siteId).build());
                                android.os.Bundle bundle = new android.os.Bundle();
                                bundle.putString("info", response.message());
                                bundle.putString("label", "" + siteId);
                                firebaseAnalytics.logEvent("Error_Update_Car_Details", bundle);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Attaches one watcher to each of the five inputs, all applying the same Save-enabled rule.
     * onTextChanged fires on every keystroke and also on populateFields' setText calls. The
     * licence plate watcher re-evaluates the rule even though the plate is not part of it.
     */
    private void setupTextWatchers() {
        manufacturerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEnabled = year != null && year != 0 && getManufacturer().trim() != null && !getManufacturer().trim().equals("") &&
                        getModel().trim() != null && !getModel().trim().equals("") &&
                        getAlias().trim() != null && !getAlias().trim().equals("") &&
                        getEnergyDistance() != null && !getEnergyDistance().equals("");

                setViewEnabled(saveButton, isEnabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        modelInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEnabled = year != null && year != 0 && getManufacturer().trim() != null && !getManufacturer().trim().equals("") &&
                        getModel().trim() != null && !getModel().trim().equals("") &&
                        getAlias().trim() != null && !getAlias().trim().equals("") &&
                        getEnergyDistance() != null && !getEnergyDistance().equals("");

                setViewEnabled(saveButton, isEnabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        aliasInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEnabled = year != null && year != 0 && getManufacturer().trim() != null && !getManufacturer().trim().equals("") &&
                        getModel().trim() != null && !getModel().trim().equals("") &&
                        getAlias().trim() != null && !getAlias().trim().equals("") &&
                        getEnergyDistance() != null && !getEnergyDistance().equals("");

                setViewEnabled(saveButton, isEnabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        distanceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEnabled = year != null && year != 0 && getManufacturer().trim() != null && !getManufacturer().trim().equals("") &&
                        getModel().trim() != null && !getModel().trim().equals("") &&
                        getAlias().trim() != null && !getAlias().trim().equals("") &&
                        getEnergyDistance() != null && !getEnergyDistance().equals("");

                setViewEnabled(saveButton, isEnabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        licensePlateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEnabled = year != null && year != 0 && getManufacturer().trim() != null && !getManufacturer().trim().equals("") &&
                        getModel().trim() != null && !getModel().trim().equals("") &&
                        getAlias().trim() != null && !getAlias().trim().equals("") &&
                        getEnergyDistance() != null && !getEnergyDistance().equals("");

                setViewEnabled(saveButton, isEnabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Shows or hides the progress bar and dims the content to half opacity. The inputs themselves
     * stay enabled.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        contentLayout.setAlpha(isLoading ? 0.5f : 1f);
    }

    /**
     * The same spinnerItem layout serves the closed spinner and the drop-down. The year listener's
     * cast relies on this layout's root being a LinearLayout with the text as its first child.
     */
    private void setYearAdapter(List<String> list) {
        ArrayAdapter adapter = new DisabledFirstItemAdapter(this, LayoutRes.spinnerItem, IdRes.spinner_item_text, list);
        adapter.setDropDownViewResource(LayoutRes.spinnerItem);
        yearSpinner.setHintSpinnerAdapter(adapter);
    }

    /**
     * Returns null when the field has no Editable, whereas the other text getters return an empty
     * string in that case.
     */
    public String getLicensePlate() {
        if (licensePlateInput.getText() != null) {
            return licensePlateInput.getText().toString();
        } else {
            return null;
        }

    }

    public String getManufacturer() {
        if (manufacturerInput.getText() != null) {
            return manufacturerInput.getText().toString();
        }
        return "";
    }

    /**
     * Returns null for an empty field; otherwise it parses the text, for example "4.5" gives 4.5f.
     * The Save-enabled rule and the save handler both use it.
     */
    public Float getEnergyDistance() {
        if (distanceInput.getText() != null && !TextUtils.isEmpty(distanceInput.getText())) {
            return Float.valueOf(distanceInput.getText().toString());
        } else {
            return null;
        }
    }

    public String getModel() {
        if (modelInput.getText() != null) {
            return modelInput.getText().toString();
        }
        return "";
    }

    public String getAlias() {
        if (aliasInput.getText() != null) {
            return aliasInput.getText().toString();
        }
        return "";
    }

    /**
     * Adds nothing beyond the default instance state saved by the superclass.
     */
    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 3 and RESULT_OK is passed on to this activity's caller as
        // RESULT_OK, and this activity closes too.
        if (requestCode == 3 && resultCode == android.app.Activity.RESULT_OK) {
            setResult(android.app.Activity.RESULT_OK);
            finish();
        }
    }
}
