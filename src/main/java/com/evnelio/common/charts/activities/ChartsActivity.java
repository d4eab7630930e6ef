/*
 * Full-screen host for one or more energy charts of a site. onCreate reads the site, time span,
 * billing cycle, chart types and flags from the saved state or, on first launch, from the
 * launching intent, sets the toolbar title and hands everything to a MultiChartsController bound
 * to the PeriodGraphView. From then on the controller holds the chart state; the activity forwards
 * saving and restoring, activity results and connectivity changes to it, and asks it to persist
 * its time period in onStop. Leaving through the toolbar Up button or Back returns the current
 * span and pager position to the caller in a result intent.
 */
package com.evnelio.common.charts.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dashboard.charts.MultiChartsController;
import app.dashboard.charts.PeriodGraphView;
import app.dashboard.charts3.TranslationManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.evnelio.common.utils.UiUtils;

import java.util.ArrayList;

import compat.ContextColors;
import core.AnimRes;
import core.AppContextHolder;
import core.ColorIds;
import res.LayoutRes;
import core.ViewIds;

public class ChartsActivity extends AppCompatActivity implements ConnectivityListener {

    private PeriodGraphView chartsView;
    private SolarField solarField;
    private EnergySpanInfo spanInfo;
    private ArrayList<String> chartsTypes;
    private BillingCycleData billingCycleData;
    private MultiChartsController chartsController;
    private boolean storageEnabled;
    private boolean siteWithMeter = false;
    /**
     * Event logger obtained from the application-wide context when the activity is constructed; it
     * is used only for the orientation events in onConfigurationChanged.
     */
    private FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
    /**
     * A restored Bundle takes precedence over the intent, and one of them must carry the
     * charts_type list because its size is read without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_charts);

        boolean isTablet = UiUtils.isTablet(this);
        boolean isSmallTablet = !UiUtils.isLargeTablet(this);
        // Orientation is left free only on a tablet that UiUtils also reports as large; phones and
        // smaller tablets are locked to portrait.
        setRequestedOrientation(isTablet && !isSmallTablet
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setStatusBarColor(ContextColors.getColor(this, ColorIds.status_bar));

        TextView titleView;
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        titleView = (TextView) toolbar.findViewById(ViewIds.toolbar_title);
        View yearButton = toolbar.findViewById(ViewIds.toolbar_year_button);
        // The year button of the shared toolbar layout is removed from the layout on this screen.
        yearButton.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // -1 means no pager position was supplied, and it is passed to the controller unchanged.
        int initialPagerPosition = -1;

        // Restoration reads the same keys that onSaveInstanceState writes, so a key renamed in one
        // place must be renamed in both.
        if (savedInstanceState != null) {
            solarField = savedInstanceState.getParcelable("solar_field");
            spanInfo = savedInstanceState.getParcelable("com.evnelio.evnelio.ui.ARG_ENERGY_SPAN_INFO");
            billingCycleData = savedInstanceState.getParcelable("billing_cycle_data");
            chartsTypes = savedInstanceState.getStringArrayList("charts_type");
            initialPagerPosition = savedInstanceState.getInt("com.evnelio.evnelio.ui.ARG_PAGER_POSITION", -1);
            savedInstanceState.getInt("tab_position", -1);
            storageEnabled = savedInstanceState.getBoolean("is_storage_enabled", false);
            siteWithMeter = savedInstanceState.getBoolean("is_site_with_meter", false);
        } else {
            solarField = getIntent().getParcelableExtra("solar_field");
            spanInfo = getIntent().getParcelableExtra("com.evnelio.evnelio.ui.ARG_ENERGY_SPAN_INFO");
            billingCycleData = getIntent().getParcelableExtra("billing_cycle_data");
            chartsTypes = getIntent().getStringArrayListExtra("charts_type");
            initialPagerPosition = getIntent().getIntExtra("com.evnelio.evnelio.ui.ARG_PAGER_POSITION", -1);
            getIntent().getIntExtra("tab_position", -1);
            storageEnabled = getIntent().getBooleanExtra("is_storage_enabled", false);
            siteWithMeter = getIntent().getBooleanExtra("is_site_with_meter", false);
        }

        titleView.setVisibility(View.VISIBLE);
        // A single known chart type gets its localized title; several types, or an unrecognized
        // one, fall back to the site name, so solarField must not be null in those cases.
        if (chartsTypes.size() == 1) {
            String initialChartType = chartsTypes.get(0);

            switch (initialChartType) {
                case "consumption":
                    titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20"));
                    break;
                case "production":
                    titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Production_Title__MAX_20"));
                    break;
                case "combined":
                    titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Production_And_Consumption_Title__MAX_30"));
                    break;
                case "battery":
                    titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Storage_Title__MAX_20"));
                    break;
                default:
                    titleView.setText(solarField.getName());
                    break;
            }
        } else {
            titleView.setText(solarField.getName());
        }

        chartsView = (PeriodGraphView) findViewById(ViewIds.multi_charts_view);
        // The controller is built with null as its second argument and the flags read above, and
        // setSolarField follows before any span or billing data is applied.
        chartsController = new MultiChartsController(this, null, chartsView, initialPagerPosition, storageEnabled, siteWithMeter);
        chartsController.setSolarField(solarField);

        // Billing cycle and span are pushed into the controller only on a fresh start; after
        // recreation the controller takes its state from restoreState instead.
        if (savedInstanceState == null) {
            if (billingCycleData != null) {
                chartsController.setBillingCycleData(billingCycleData);
            }

            if (spanInfo != null) {
                chartsController.applySpanInfo(spanInfo);
            }

            chartsController.setFirstLoad(false);
        }


        // initialize receives the chart types on every creation, and restoreState runs only after
        // it, on recreation.
        chartsController.initialize(chartsTypes);
        if (savedInstanceState != null) {
            chartsController.restoreState(savedInstanceState);
        }
        chartsView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the current span and the controller's pager position into a result intent and closes
     * with the custom transition.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("com.evnelio.evnelio.ui.ARG_ENERGY_SPAN_INFO", spanInfo);
        int currentPagerPosition = chartsController.getCurrentPagerPosition();
        data.putExtra("com.evnelio.evnelio.ui.ARG_PAGER_POSITION", currentPagerPosition);

        // time period 4 is the billing cycle
        if (spanInfo != null && spanInfo.getTimePeriod() == 4) {
            // The billing cycle data is returned only for that period; for any other period the
            // extra is absent.
            data.putExtra("billing_cycle_data", billingCycleData);
        }

        // Result code 0 is the value of RESULT_CANCELED, so the caller gets that code with the
        // extras attached.
        setResult(0, data);
        finish();
        // Called after finish so the given enter and exit animations replace the default closing
        // transition.
        overridePendingTransition(AnimRes.enterAnim, AnimRes.exitAnim);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the toolbar behaves like Back; both go through finishWithResult.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logs an analytics event with an empty bundle for landscape or portrait before passing the
     * change on; any other orientation value logs nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
            analytics.logEvent("Full_Chart_Landscape",new Bundle());
        }
        else if(config.orientation == Configuration.ORIENTATION_PORTRAIT ){
            analytics.logEvent("Full_Chart_Portrait",new Bundle());
        }

        super.onConfigurationChanged(config);
    }
    @Override
    public void onBackPressed() {
        // Back does not call super, so the activity finishes through finishWithResult and a result
        // intent is set.
        finishWithResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes its own state into the same bundle that receives the activity's
        // keys below.
        chartsController.saveState(outState);

        outState.putParcelable("solar_field", solarField);
        outState.putParcelable("com.evnelio.evnelio.ui.ARG_ENERGY_SPAN_INFO", spanInfo);
        outState.putParcelable("billing_cycle_data", billingCycleData);
        outState.putStringArrayList("charts_type", chartsTypes);
        outState.putBoolean("is_storage_enabled", storageEnabled);
        outState.putBoolean("is_site_with_meter", siteWithMeter);

        // The pager position is stored only when the controller reports one; otherwise onCreate
        // falls back to its default of -1.
        if (chartsController != null && chartsController.getCurrentPagerPosition() != -1) {
            outState.putInt("com.evnelio.evnelio.ui.ARG_PAGER_POSITION", chartsController.getCurrentPagerPosition());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chartsController != null) {
            // Results of activities started from the charts are forwarded to the controller.
            chartsController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered while the activity is started, and onStop removes it, pairing
        // each addListener with a removeListener.
        ConnectivityMonitor.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (chartsController != null) {
            // The controller persists its time period, with true as the argument, before the
            // connectivity listener is removed.
            chartsController.persistTimePeriod(true);
        }
        ConnectivityMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onConnectivityChanged() {
        if (chartsController != null) {
            // A connectivity change makes the controller reload its content.
            chartsController.refreshContent2();
        }
    }
}
