/*
 * Builds the comparison chart from the EnergyCompare, fragment position and site name in the
 * intent. onCreate sets up the toolbar and fields, draws the chart, then restores saved chart
 * state if there is any. Leaving returns the view's current position with RESULT_CANCELED, using
 * finishAfterTransition only when the position is unchanged and SiteDetailActivity reports itself
 * alive.
 */
package com.evnelio.monitor.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.models.ComparetiveChart.EnergyCompare;
import com.solaregde.apps.monitoring.R;

import flavor.AppFlavor;

/**
 * Container activity, containing an instance of {@link OldComparativeChartView}.
 */
public class ComparativeChartActivity extends AppCompatActivity {

    private OldComparativeChartView chartView;

    private int fragmentPosition;
    private EnergyCompare comparison;
    private String siteName;

    /**
     * showChart runs before inflateView; if the layout has no chart view, both are skipped.
     */
    private void updateChart() {
        if (this.chartView != null) {
            this.chartView.showChart(this, comparison, fragmentPosition, siteName);
            this.chartView.inflateView();
        }
    }

    private void initViews() {
        this.chartView = findViewById(R.id.activity_comparative_chart_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.comparison = getIntent().getParcelableExtra("comparative_energy");
        // The position defaults to 0 when the extra is missing.
        this.fragmentPosition = getIntent().getIntExtra("comparative_fragment_position", 0);
        this.siteName = getIntent().getStringExtra("site_name");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        if (!AppFlavor.defaultFlavor.equals(AppFlavor.Flavor.viebrockhaus)) {
            getSupportActionBar().setTitle(siteName);
        } else {
            getSupportActionBar().setLogo(R.drawable.logo_toolbar);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("comparative_fragment_position", this.chartView.getPosition());
        setResult(RESULT_CANCELED, resultIntent);
        // finishAfterTransition is used only on Lollipop and later, when the user stayed on the
        // starting position and the detail screen is alive; otherwise the activity just finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                this.fragmentPosition == this.chartView.getPosition() &&
                SiteDetailActivity.instanceAlive) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comparative_chart);

        initViews();
        updateChart();

        // restoreChart runs after updateChart, so saved state overrides the chart just drawn from
        // the intent.
        if (savedInstanceState != null) {
            this.chartView.restoreChart(savedInstanceState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.chartView.saveChart(outState);
    }
}
