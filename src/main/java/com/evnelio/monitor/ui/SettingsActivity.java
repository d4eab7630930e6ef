/*
 * Provides a settings screen for the display locale and the Imperial/Metrics unit system. A unit
 * tap updates the switcher text at once and sends updateSystemUnit. userCallback then either
 * stores the new units and records them in lastValidSystemUnits, or puts the displayed units back.
 * Tapping the locale row syncs the locale list and opens LocaleListActivity with request code 10.
 * Its result sends updateLocale and starts a translation sync, whose outcome comes back as a
 * Notice event received between onStart and onStop, with a limited number of retries.
 * settingsChanged survives recreation through the saved-state bundle and is returned to the caller
 * on back.
 */
package com.evnelio.monitor.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import api.CallEnqueuer;

import com.evnelio.common.api.API;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.User;
import com.evnelio.common.ui.activities.LocaleListActivity;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.Refreshable;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import de.greenrobot.event.EventBus;

import app.fonts.FontLoader;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.UserDataSync;

import app.notice.Notice;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends AppCompatActivity {
    private TextView localeLabel;
    private TextSwitcher unitSwitcher;
    private TextView temperatureLabel;
    private TextView activeLocaleText;
    private LinearLayout progressLayout;
    /**
     * Kept so that a newer unit tap can cancel the previous request still in flight.
     */
    private Call<User> updateUnitsCall;
    private String chosenLocale;
    /**
     * Holds the units last confirmed by the server, or the stored units on a fresh start. The unit
     * tap derives the opposite unit from this value.
     */
    private String lastValidSystemUnits;
    /**
     * Set after a successful unit save or an accepted locale change, and reported as
     * "settingsChanged" when leaving.
     */
    private boolean settingsChanged = false;
    /**
     * Incremented on each failed translation Notice and not reset within this class.
     */
    private int syncAttempts = 0;
    private Callback<User> userCallback = new Callback<User>() {
        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            // A call cancelled by a newer tap returns silently, so its late response cannot
            // overwrite the newer request's outcome.
            if (call.isCanceled()) {
                return;
            }
            if (response.isSuccessful() && response.body() != null) {
                settingsChanged = true;
                // The units in the server's reply are both persisted in the provider and
                // remembered as the last valid value.
                LocaleProvider.getInstance().saveSystemUnits(MonitorApplication.getInstance(), response.body().getSi());
                lastValidSystemUnits = response.body().getSi();
            } else {
                // A non-success code or an empty body puts the displayed units back.
                onUnitsUpdateFailed(SettingsActivity.this);
            }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            if (!call.isCanceled()) {
                t.fillInStackTrace();
                onUnitsUpdateFailed(SettingsActivity.this);
            }
        }
    };
    /**
     * A successful locale update needs no handling here; only failures show an error.
     */
    private Callback<Void> localeCallback = new Callback<Void>() {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            t.fillInStackTrace();
            UiUtils.showUnknownErrorIfConnected();

        }
    };

    //region AppCompatActivity implementation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        int orientation = this.getResources().getConfiguration().orientation;
        // After recreation, the three values come back from the bundle. A fresh start instead
        // seeds the last valid units from storage.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ARG_LAST_VALID_SYSTEM_UNITS")) {
                lastValidSystemUnits = savedInstanceState.getString("ARG_LAST_VALID_SYSTEM_UNITS");
            }
            if (savedInstanceState.containsKey("ARG_CHOSEN_LOCALE")) {
                chosenLocale = savedInstanceState.getString("ARG_CHOSEN_LOCALE");
            }
            if (savedInstanceState.containsKey("ARG_SETTINGS_CHANGED")) {
                settingsChanged = savedInstanceState.getBoolean("ARG_SETTINGS_CHANGED");
            }
        } else {
            lastValidSystemUnits = LocaleProvider.getInstance().getSystemUnits(this);
        }
        // Translations are ensured before the toolbar and views are set up, because both read
        // translated strings.
        TranslationManager.getInstance().ensureTranslations(MonitorApplication.getInstance());
        setupToolbar();
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 matches the startActivityForResult call in the locale row's click
        // handler.
        if (resultCode == RESULT_OK && requestCode == 10) {
            String existingLocale = LocaleProvider.getInstance().getLocale(this).toString();
            chosenLocale = data.getStringExtra("key_chosen_locale");
            // Picking the locale that is already active changes nothing.
            if (existingLocale.equals(chosenLocale)) {
                return;
            }
            //update views, update server, sync translations
            if (UiUtils.checkNoInternet()) {
                // When offline, the choice is dropped and chosenLocale falls back to the current
                // locale, so a later retry counts against the old locale.
                chosenLocale = existingLocale;
                return;
            }
            settingsChanged = true;
            // The label key is "API_" plus the locale code; for example "en_US" becomes
            // "API_en_US".
            activeLocaleText.setText(TranslationManager.getInstance().translate("API_" + chosenLocale));
            // The progress layout stays visible until onEvent receives the sync outcome.
            progressLayout.setVisibility(View.VISIBLE);
            API.UserOperationsService service = MainApiClient.getInstance().getUserOperationsService();
            CallEnqueuer.enqueue(service.updateLocale(chosenLocale, chosenLocale), localeCallback);
            UserDataSync.getInstance().syncTranslations(chosenLocale);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK, with the changed flag as the only payload. The toolbar
        // home button also routes here.
        Intent intent = new Intent();
        intent.putExtra("settingsChanged", settingsChanged);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onEvent(Notice notice) {
        // The sticky notice is removed first, so the same outcome is not handled again.
        EventBus.getDefault().removeStickyEvent(notice);
        // On success, the locale named in the notice text is applied and the visible texts are
        // refreshed in the new language.
        if (notice.getEnabled()) {
            LocaleProvider.getInstance().setLocale(MonitorApplication.getInstance(), notice.getText());
            updateUnitSwitcherText();
            updateLabels();
            progressLayout.setVisibility(View.GONE);
        } else {
            syncAttempts++;
            // The counter is incremented before the check, so failures 1, 2 and 3 each trigger a
            // retry for chosenLocale. The fourth failure shows a toast and hides the progress
            // instead.
            if (syncAttempts <= 3) {
                UserDataSync.getInstance().syncTranslations(chosenLocale);
            } else {
                ToastHelper.getInstance().showToast(getResources().getString(R.string.lbl_err_translation_sync), Toast.LENGTH_SHORT);
                progressLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read back in onCreate.
        outState.putString("ARG_LAST_VALID_SYSTEM_UNITS", lastValidSystemUnits);
        outState.putString("ARG_CHOSEN_LOCALE", chosenLocale);
        outState.putBoolean("ARG_SETTINGS_CHANGED", settingsChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        //Register to event bus if we're not done yet.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregistering here means Notice events are handled only while the screen is started.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    //endregion

    //region Instance functions
    static void onUnitsUpdateFailed(SettingsActivity activity) {
        // Shared by both callback paths and the offline tap path.
        activity.revertUnitSwitch();
    }

    private void setupToolbar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The built-in title is hidden, and the custom toolbar_title view shows the translated
        // "API_Settings" instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        TextView toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(TranslationManager.getInstance().translate("API_Settings"));
    }

    private void setupViews() {
        localeLabel = findViewById(R.id.lbl_settings_locale);
        activeLocaleText = findViewById(R.id.settings_active_locale);
        temperatureLabel = findViewById(R.id.lbl_settings_temperature);
        progressLayout = findViewById(R.id.activity_settings_progress_layout);
        TextView localeArrow = findViewById(R.id.settings_locale_arrow);
        unitSwitcher = findViewById(R.id.text_switcher);
        Typeface font = FontLoader.getFont(this, R.font.fontawesome_webfont);
        //apply typeface to arrow
        localeArrow.setTypeface(font);
        //set active locale
        activeLocaleText.setText(TranslationManager.getInstance().translate("API_" + LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance())));
        //set text switcher view factory
        unitSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(SettingsActivity.this);
                textView.setTextColor(getResources().getColor(R.color.dark_black));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setGravity(Gravity.CENTER);
                //set ripple if available
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                int background = typedValue.resourceId;
                textView.setBackgroundResource(background);
                //set layout params
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                textView.setLayoutParams(lp);
                return textView;
            }
        });
        //handle text updates
        updateLabels();
        //set listeners
        findViewById(R.id.locale_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the cached locale info, so syncLocales fetches it again before the list
                // opens.
                TranslationManager.getInstance().setLocaleInfos(null);
                //get locale list
                UserDataSync.getInstance().syncLocales(new Refreshable() {
                    @Override
                    public void refresh() {
                        //launch locale list activity
                        if (NetworkChecker.getInstance().isConnected(MonitorApplication.getInstance())) {
                            Intent i = new Intent(SettingsActivity.this, LocaleListActivity.class);
                            // Passes the current locale so the list knows which entry is active.
                            i.putExtra("key_chosen_locale", LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()).toString());
                            startActivityForResult(i, 10);
                        } else {
                            //network conn not available
                            UiUtils.showUnknownErrorIfConnected();
                        }
                    }
                });

            }
        });
        unitSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get opposite system unit
                String currentUnit = lastValidSystemUnits == null ? LocaleProvider.getInstance().getSystemUnits(SettingsActivity.this) : lastValidSystemUnits;
                String wantedUnit = currentUnit.equals("Imperial") ? "Metrics" : "Imperial";
                // The label changes before the server answers and is put back by revertUnitSwitch
                // if the request fails.
                unitSwitcher.setText(TranslationManager.getInstance().translate(wantedUnit.equals("Metrics") ?
                        "API_Configuration_Metric" : "API_Configuration_Imperial"));
                //call server to persist
                if (NetworkChecker.getInstance().isConnected(MonitorApplication.getInstance())) {
                    // Only the latest tap's request counts. Because lastValidSystemUnits changes
                    // only on success, two quick taps from "Metrics" both ask for "Imperial", and
                    // the first request is cancelled.
                    if (updateUnitsCall != null) {
                        updateUnitsCall.cancel();
                    }
                    updateUnitsCall = MainApiClient.getInstance().getUserOperationsService().updateSystemUnit(wantedUnit, wantedUnit);
                    CallEnqueuer.enqueue(updateUnitsCall, userCallback);
                } else {
                    // When offline, the display is reverted at once and nothing is sent.
                    onUnitsUpdateFailed(SettingsActivity.this);
                }
            }
        });
        updateUnitSwitcherText();
    }

    private void updateUnitSwitcherText() {
        // Reads the stored units rather than lastValidSystemUnits; any value other than "Metrics"
        // shows the Imperial label.
        unitSwitcher.setText(TranslationManager.getInstance().translate(
                LocaleProvider.getInstance().getSystemUnits(MonitorApplication.getInstance()).equals("Metrics") ?
                        "API_Configuration_Metric" : "API_Configuration_Imperial"
        ));
    }

    private void updateLabels() {
        localeLabel.setText(TranslationManager.getInstance().translate("API_Configuration_Locale"));
        temperatureLabel.setText(TranslationManager.getInstance().translate("API_Configuration_Temp"));
    }

    private void revertUnitSwitch() {
        // The stored units change only on a successful reply, so redrawing from them undoes the
        // optimistic label after a failure.
        UiUtils.showUnknownErrorIfConnected();
        updateUnitSwitcherText();
    }

    //endregion
}
