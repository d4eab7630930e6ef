/*
 * Full-screen charts for one site. It reads the site, energy span and billing cycle from the
 * intent, hands them to an EnergyGraphController, and serves the controller's GraphViews by
 * returning views from its layout. requestChartData opens another ChartsActivity and
 * requestBillingCycleData opens BillingCycleActivity, whose result comes back through
 * onActivityResult. Back and up both return RESULT_CANCELED with the span, the pager position and,
 * for the billing period, the billing data. Connectivity changes between onStart and onStop reload
 * the data.
 */
package com.evnelio.monitor.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.views.NonSwipeViewPager;
import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.EnergyGraphController;

import flavor.AppFlavor;

public class ChartsActivity extends AppCompatActivity implements ConnectivityListener, EnergyGraphController.GraphViews {
    private EnergyGraphController chartPresenter;
    /**
     * Only assigned in onCreate; finishWithResult reads its time period and sends it back.
     */
    private EnergySpanInfo energySpanInfo;
    /**
     * Replaced by the cycle returned from BillingCycleActivity, so finishWithResult returns the
     * latest selection.
     */
    private BillingCycleData billingCycleData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // These keys match the extras requestChartData writes. Outside the special flavor, site is
        // read for the title.
        SolarField site = getIntent().getParcelableExtra("solar_field");
        energySpanInfo = getIntent().getParcelableExtra("com.evnelio.monitor.ui.ARG_ENERGY_SPAN_INFO");
        billingCycleData = getIntent().getParcelableExtra("billing_cycle_data");

        if (!AppFlavor.defaultFlavor.equals(AppFlavor.Flavor.viebrockhaus)) {
            getSupportActionBar().setTitle(site.getName());
        } else {
            getSupportActionBar().setLogo(R.drawable.logo_toolbar);
            getSupportActionBar().setTitle("");
        }
        chartPresenter = new EnergyGraphController(this, getSupportFragmentManager(), true, site, billingCycleData);
        // The pager position defaults to -1 when the extra is absent, and this activity is passed
        // as the GraphViews provider.
        chartPresenter.bindViews(findViewById(R.id.charts_wrapper), getIntent().getIntExtra("com.evnelio.monitor.ui.ARG_PAGER_POSITION", -1), this);
        // After recreation the controller's saved state is restored; only a fresh start selects
        // the tab for the intent's period and loads data.
        if (savedInstanceState != null) {
            chartPresenter.restoreState(savedInstanceState);
        } else {
            chartPresenter.selectTabForPeriod(energySpanInfo);
            chartPresenter.loadEnergySpan();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes into the same bundle that restoreState reads in onCreate.
        chartPresenter.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data has nothing to apply, so it is ignored.
        if (data == null) return;

        // Request 7 is the picker started by requestBillingCycleData. A returned cycle replaces
        // the stored one and is passed to the controller with -1; a result without a cycle shows
        // the billing tooltip instead.
        if (requestCode == 7) {
            BillingCycleData bcd = data.getParcelableExtra("billing_cycle_data");
            if (bcd != null) {
                billingCycleData = bcd;
                chartPresenter.setBillingCycle(bcd, -1);
            } else {
                chartPresenter.showBillingTooltip();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finishWithResult();
        return true;
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The result code is RESULT_CANCELED, yet the intent still carries the span and the
     * controller's current pager position for the caller.
     */
    private void finishWithResult(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.evnelio.monitor.ui.ARG_ENERGY_SPAN_INFO", this.energySpanInfo);
        resultIntent.putExtra("com.evnelio.monitor.ui.ARG_PAGER_POSITION", this.chartPresenter.getPagerPosition());
        // time period 4 is the billing cycle
        if (this.energySpanInfo.getTimePeriod() == 4) {
            resultIntent.putExtra("billing_cycle_data", this.billingCycleData);
        }
        setResult(RESULT_CANCELED, resultIntent);
        finish();
        // Uses the same fade as requestChartData uses when opening this screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refreshes the year picker before the controller handles the new configuration; nothing
        // happens before the presenter exists.
        if (chartPresenter != null) {
            chartPresenter.refreshYearPicker();
            chartPresenter.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onConnectivityChanged() {
        if (chartPresenter != null) {
            chartPresenter.loadEnergySpan();
        }
    }

    @Override
    public void requestChartData(int pagerPosition, SolarField site, EnergySpanInfo energySpanInfo, BillingCycleData billingCycleData) {
        // Opens a new ChartsActivity on top of this one with request code 5, passing the extras
        // that onCreate reads.
        Intent chartIntent = new Intent(this, ChartsActivity.class);
        chartIntent.putExtra("solar_field", site);
        chartIntent.putExtra("com.evnelio.monitor.ui.ARG_ENERGY_SPAN_INFO", energySpanInfo);
        chartIntent.putExtra("billing_cycle_data", billingCycleData);
        chartIntent.putExtra("com.evnelio.monitor.ui.ARG_PAGER_POSITION", pagerPosition);
        startActivityForResult(chartIntent, 5);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void requestBillingCycleData(long siteId, EnergySpanInfo energySpanInfo, BillingCycleData billingCycleData) {
        // Uses request code 7, which onActivityResult matches; the site id travels as a long.
        Intent intent = new Intent(this, BillingCycleActivity.class);
        intent.putExtra("arg_energy_span", energySpanInfo);
        intent.putExtra("billing_cycle_data", billingCycleData);
        intent.putExtra("site_id", siteId);
        startActivityForResult(intent, 7);
    }

    /**
     * The GraphViews getters look their view up on each call rather than caching it.
     */
    @Override
    public View getProgressView() {
        return findViewById(R.id.chart_card);
    }

    @Override
    public TextView getDateLabel() {
        return (TextView) findViewById(R.id.detail_graph_period);
    }

    @Override
    public TabLayout getTabLayout() {
        return (TabLayout) findViewById(R.id.time_interval_tabs);
    }

    @Override
    public TextView getTitleText() {
        return (TextView) findViewById(R.id.energy_view_title);
    }

    @Override
    public TextView getNoDataText() {
        return (TextView) findViewById(R.id.detail_graph_no_data);
    }

    @Override
    public ImageView getPrevButton() {
        return (ImageView) findViewById(R.id.btn_previous_period);
    }

    @Override
    public ImageView getNextButton() {
        return (ImageView) findViewById(R.id.btn_next_period);
    }

    @Override
    public LinearLayout getPickerButton() {
        return (LinearLayout) findViewById(R.id.detail_graph_wrapper);
    }

    @Override
    public NonSwipeViewPager getPager() {
        return (NonSwipeViewPager) findViewById(R.id.graph_pager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered only while the activity is started, so no reload happens
        // while it is stopped.
        ConnectivityMonitor.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ConnectivityMonitor.getInstance().removeListener(this);
    }
}
