/*
 * Lets the user view and change the home-automation access level of one site. onCreate reads the
 * site id from the launching intent and shows a progress bar, then fetchAccessLevel asks the
 * server for the current level. accessLevelCallback stores that level and fills the spinner, and
 * the spinner's listener records the user's pick. Apply sends the pick to the server, and
 * updateAccessLevelCallback hands it back to the caller and finishes. A 403 ends the screen with
 * result 101 on the fetch or 100 on the update. While the activity is started it listens for
 * connectivity changes and fetches again if no level has loaded, and the site id and both levels
 * survive recreation through saved state.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.AccessLevel;
import com.evnelio.common.models.AccessLevelRequest;
import com.evnelio.common.models.AccessLevelResponse;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.List;

import core.AppContextHolder;
import homeautomation.R;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;
import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigureHomeAutomationAccessLevelActivity extends HomeAutomationBaseActivity implements ConnectivityListener {

    private Toolbar toolbar;

    private TextView titleView;
    private TextView descriptionView;
    private TextView cancelButton;
    private TextView applyButton;

    private Spinner accessLevelSpinner;

    private ProgressBar progressBar;
    private LinearLayout contentLayout;

    /**
     * The user's pick, set by the spinner listener or restored from saved state; null means
     * nothing was picked, which Apply treats the same as no change.
     */
    private AccessLevel selectedAccessLevel = null;
    /**
     * Level last confirmed by the server; it stays null until a fetch succeeds, and
     * onConnectivityChanged uses that null as its signal to fetch again.
     */
    private AccessLevel currentAccessLevel = null;
    /**
     * Stays 0 until read from the intent's ARG_SITE_ID; it is sent with both server calls and used
     * as the analytics value and label.
     */
    private long siteId = 0;

    /**
     * Kept so that a new fetch or update can cancel the one still in flight.
     */
    private Call<AccessLevelResponse> accessLevelCall;
    private Call<Void> updateAccessLevelCall;

    private Tracker analyticsTracker;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Handles the fetch of the current level; every outcome hides the progress bar, and only a
     * successful response with a body reveals the content.
     */
    private Callback<AccessLevelResponse> accessLevelCallback = new Callback<AccessLevelResponse>() {
        @Override
        public void onFailure(Call<AccessLevelResponse> call, Throwable t) {
            // Transport failure: the content stays hidden, and the error is reported to both
            // Google Analytics and Firebase with the message and the site id.
            t.printStackTrace();
            UiUtils.showErrorMessage();
            progressBar.setVisibility(View.GONE);
            analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Get Access Level")
                    .setLabel(t.getMessage())
                    .setValue(siteId)
                    .build());
            Bundle bundle = new Bundle();
            bundle.putString("info", t.getMessage());
            bundle.putString("label", "" + siteId);
            firebaseAnalytics.logEvent("Error_Get_Access_Level", bundle);
        }

        @Override
        public void onResponse(Call<AccessLevelResponse> call, Response<AccessLevelResponse> response) {
            progressBar.setVisibility(View.GONE);
            if (response.isSuccessful()) {
                // A successful response with no body leaves the content hidden and
                // currentAccessLevel null, so the next connectivity change fetches again.
                if (response.body() != null) {
                    currentAccessLevel = response.body().getAccessLevel();
                    populateWithCurrentLevel();
                    contentLayout.setVisibility(View.VISIBLE);
                }
            } else {
                analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Get Access Level")
                        .setLabel(response.message())
                        .setValue(siteId)
                        .build());
                Bundle bundle = new Bundle();
                bundle.putString("info", response.message());
                bundle.putString("label", "" + siteId);
                firebaseAnalytics.logEvent("Error_Get_Access_Level", bundle);
                // A 403 closes the screen with the custom result 101 so the caller can react to
                // the refused access; any other error keeps the screen open with a generic
                // message.
                if (response.code() == 403) {
                    setResult(101);
                    finish();
                } else {
                    UiUtils.showErrorMessage();
                }
            }
        }
    };

    /**
     * Handles the result of Apply; the button was disabled when the request was sent, so every
     * branch re-enables it first.
     */
    private Callback<Void> updateAccessLevelCallback = new Callback<Void>() {
        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            t.printStackTrace();
            applyButton.setEnabled(true);
            UiUtils.showErrorMessage();
            analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Update Access Level")
                    .setLabel(t.getMessage())
                    .setValue(siteId)
                    .build());

            Bundle bundle = new Bundle();
            bundle.putString("action", t.getMessage());
            bundle.putString("label", "" + siteId);
            firebaseAnalytics.logEvent("Error_Update_Access_Level", bundle);
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            applyButton.setEnabled(true);
            if (response.isSuccessful()) {
                // The server accepted the pick, so it becomes the current level before it is
                // logged and returned under ARG_ACCESS_LEVEL with RESULT_OK.
                currentAccessLevel = selectedAccessLevel;
                analyticsTracker.send(new HitBuilders.EventBuilder("Home Automation", "Update Access Level")
                        .setLabel(currentAccessLevel.toString())
                        .setValue(siteId)
                        .build());

                Bundle bundle = new Bundle();
                bundle.putString("action", currentAccessLevel.toString());
                bundle.putString("label", "" + siteId);
                firebaseAnalytics.logEvent("HA_Update_Access_Level", bundle);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("ARG_ACCESS_LEVEL", currentAccessLevel);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Update Access Level")
                        .setLabel(response.message())
                        .setValue(siteId)
                        .build());

                Bundle bundle = new Bundle();
                bundle.putString("action", response.message());
                bundle.putString("label", "" + siteId);
                firebaseAnalytics.logEvent("Error_Update_Access_Level", bundle);
                // A 403 on the update finishes with 100, which is distinct from the 101 used for
                // the fetch, so the caller can tell which request was refused.
                if (response.code() == 403) {
                    setResult(100);
                    finish();
                } else {
                    UiUtils.showErrorMessage();
                }
            }
        }
    };


    /**
     * Cancels any earlier fetch before starting a new one, so at most one fetch is held in
     * accessLevelCall at a time.
     */
    private void fetchAccessLevel() {
        if (accessLevelCall != null)
            accessLevelCall.cancel();

        accessLevelCall = HomeAutomationApiClient.getInstance3().getApiService().getAccessLevel(siteId, "INSTALLER");
        CallEnqueuer.enqueue(accessLevelCall, accessLevelCallback);
    }

    private void populateWithCurrentLevel() {
        populateAccessLevelSpinner(null);
    }

    /**
     * Builds a fresh three-entry adapter on each call. The spinner position is mapped to and from
     * AccessLevel ordinals, so the list order NONE, VIEW, CONTROL must match the enum's
     * declaration order. For example, CONTROL at position 2 is read back as values()[2].
     */
    private void populateAccessLevelSpinner(AccessLevel currentlySelectedLevel) {
        // A null argument falls back to the server level. If that is also null, position 0 is
        // selected and the NONE description is shown.
        if (currentlySelectedLevel == null)
            currentlySelectedLevel = currentAccessLevel;

        List<String> spinnerList = new ArrayList<>();
        spinnerList.add(AccessLevel.NONE.toPrettyString());
        spinnerList.add(AccessLevel.VIEW.toPrettyString());
        spinnerList.add(AccessLevel.CONTROL.toPrettyString());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(ConfigureHomeAutomationAccessLevelActivity.this, R.layout.support_simple_spinner_dropdown_item, spinnerList);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        if (accessLevelSpinner != null) {
            accessLevelSpinner.setAdapter(adapter);

            accessLevelSpinner.setSelection(currentlySelectedLevel != null ? currentlySelectedLevel.ordinal() : 0);
            if (currentlySelectedLevel != null) {
                descriptionView.setText(currentlySelectedLevel.printDetailedDescription());
            } else {
                descriptionView.setText(AccessLevel.NONE.printDetailedDescription());
            }
            accessLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the position back from the spinner and maps it through values(), so
                    // the pick is always one of the first three constants.
                    selectedAccessLevel = AccessLevel.values()[accessLevelSpinner.getSelectedItemPosition()];
                    descriptionView.setText(selectedAccessLevel.printDetailedDescription());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    private void setupToolbar() {

        // The package name selects the homeowner look, with its own toolbar layout and status-bar
        // colour, or the red toolbar otherwise.
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub actionBarStub = findViewById(R.id.toolbar_stub);

        if (isHomeowner) {
            actionBarStub.setLayoutResource(R.layout.toolbar_app_layout);
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark_homeowner));
        } else {
            actionBarStub.setLayoutResource(R.layout.toolbar_red_layout);
        }
        // The toolbar only exists after the stub is inflated, so the layout must be chosen and
        // inflated before findViewById(R.id.toolbar).
        actionBarStub.inflate();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(isHomeowner ? R.color.white : R.color.black));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate(TranslationManager.accessLevelMenuTitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Must run after setContentView has set the layout, because every lookup below depends on it.
     */
    private void initViews() {

        setContentView(R.layout.activity_ha_config_access_level);

        setupToolbar();

        //spinner
        accessLevelSpinner = findViewById(R.id.ha_config_access_level_spinner);
        titleView = findViewById(R.id.ha_config_access_level_title);
        titleView.setText(TranslationManager.getInstance().translate(TranslationManager.accessLevelText));
        //texts
        descriptionView = findViewById(R.id.ha_config_access_level_description);
        // NONE is shown as a placeholder until the spinner is populated.
        descriptionView.setText(AccessLevel.NONE.printDetailedDescription());
        cancelButton = findViewById(R.id.ha_config_access_level_button_cancel);
        applyButton = findViewById(R.id.ha_config_access_level_button_apply);
        contentLayout = findViewById(R.id.ha_config_access_level_content);
        progressBar = findViewById(R.id.ha_config_access_level_progress);


        cancelButton.setText(TranslationManager.getInstance().translate("API_Cancel").toUpperCase());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        applyButton.setText(TranslationManager.getInstance().translate("API_Apply").toUpperCase());
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot send a duplicate update;
                // updateAccessLevelCallback re-enables it.
                applyButton.setEnabled(false);
                // No pick, or a pick equal to the server level, closes the screen as cancelled
                // without a request.
                if (selectedAccessLevel == null || selectedAccessLevel == currentAccessLevel) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    if (updateAccessLevelCall != null) {
                        updateAccessLevelCall.cancel();
                    }

                    updateAccessLevelCall = HomeAutomationApiClient.getInstance3().getApiService().updateAccessLevel(siteId, new AccessLevelRequest(selectedAccessLevel.toString()));
                    CallEnqueuer.enqueue(updateAccessLevelCall, updateAccessLevelCallback);
                }
            }
        });
    }

    @Override
    public void onConnectivityChanged() {
        // Fetches again only while no level has loaded, so a connectivity change after a
        // successful load does nothing.
        if (currentAccessLevel == null)
            fetchAccessLevel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        // The homeowner app locks phones to portrait, while large tablets may rotate.
        if (isHomeowner) {
            setRequestedOrientation(isLargeTablet  ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Both trackers must be set before fetchAccessLevel, because the callbacks use them
        // without null checks.
        analyticsTracker = AnalyticsProvider.getInstance().getDefaultTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        initViews();


        // Fresh start: the spinner first shows NONE at position 0 while the content is hidden
        // behind the progress bar, and the fetch then replaces it.
        if (savedInstanceState == null) {
            siteId = getIntent().getLongExtra("ARG_SITE_ID", 0);
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            populateWithCurrentLevel();
            fetchAccessLevel();
        } else {
            // Restore only starts no fetch; a level that is still null is loaded only through
            // onConnectivityChanged. The site id defaults to -1 here but to 0 when read from the
            // intent.
            if (savedInstanceState.containsKey("ARG_ACCESS_LEVEL")) {
                siteId = savedInstanceState.getLong("ARG_SITE_ID", -1);
                currentAccessLevel = (AccessLevel) savedInstanceState.getSerializable("ARG_ACCESS_LEVEL");
                selectedAccessLevel = (AccessLevel) savedInstanceState.getSerializable("ARG_ACCESS_LEVEL_SELECTED");
                progressBar.setVisibility(View.GONE);
                if (currentAccessLevel != null)
                    contentLayout.setVisibility(View.VISIBLE);

                populateAccessLevelSpinner(selectedAccessLevel);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow finishes with RESULT_OK but no level extra, unlike Cancel, which
                // returns RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ARG_SITE_ID", siteId);
        // These keys are the ones onCreate checks when the activity is recreated.
        outState.putSerializable("ARG_ACCESS_LEVEL", currentAccessLevel);
        outState.putSerializable("ARG_ACCESS_LEVEL_SELECTED", selectedAccessLevel);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connectivity callbacks are received only between onStart and onStop.
        ConnectivityMonitor.getInstance().addListener(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        ConnectivityMonitor.getInstance().removeListener(this);
    }
}
