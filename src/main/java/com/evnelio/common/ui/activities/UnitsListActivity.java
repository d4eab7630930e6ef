/*
 * Screen that lets the user pick metric or imperial units and hands the choice back to the
 * activity that launched it. onCreate reads the starting unit from saved state or the launch
 * extra, then binds two tappable rows; each click sets selectedUnit and repaints both rows through
 * updateSelection. Both back and the toolbar's up arrow go through onBackPressed, which returns
 * RESULT_OK with the unit only when it differs from the starting one. selectedUnit and
 * originalUnit survive recreation through the saved-state bundle, and the screen is registered
 * with ConnectivityMonitor while started.
 */
package com.evnelio.common.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;

import core.ColorIds;
import res.LayoutRes;
import core.ViewIds;

import app.dashboard.charts3.TranslationManager;

public class UnitsListActivity extends AppCompatActivity implements ConnectivityListener {

    /**
     * Extra key used for the unit passed in at launch, for the unit returned in the result, and
     * for selectedUnit in saved state.
     */
    private static final String KEY_CHOSEN_UNIT = "key_chosen_unit";
    /**
     * Saved-state key for originalUnit, so the changed-or-not test in onBackPressed still works
     * after recreation.
     */
    private static final String KEY_CURRENT_UNIT = "key_current_unit";

    private LinearLayout metricButton, imperialButton;
    private ImageView metricCheck, imperialCheck;
    private TextView metricLabel, imperialLabel;

    /**
     * selectedUnit holds "Metrics" or "Imperial"; originalUnit stays null when the launch carried
     * no unit.
     */
    private String selectedUnit, originalUnit;

    /**
     * Shows one of the two toolbars in the layout depending on the app's package name and hides
     * the other. The one kept becomes the action bar, with an up arrow and a translated title in
     * place of the default title.
     */
    private void setupToolbar() {
        Toolbar toolbar;

        if (getPackageName().equalsIgnoreCase("com.evnelio.homeowner")) {
            toolbar = findViewById(ViewIds.homeowner_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            findViewById(ViewIds.toolbar).setVisibility(View.GONE);
            toolbar.findViewById(ViewIds.toolbar_secondary_view).setVisibility(View.GONE);
        } else {
            toolbar = findViewById(ViewIds.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            findViewById(ViewIds.homeowner_toolbar).setVisibility(View.GONE);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tv = toolbar.findViewById(ViewIds.toolbar_title);
        tv.setVisibility(View.VISIBLE);
        tv.setText(TranslationManager.getInstance().translate("API_Configuration_Temp"));
    }

    /**
     * Looks up both rows and sets their translated labels. Each row's click stores a unit string
     * that must match the literals updateSelection compares against.
     */
    private void bindViews() {
        metricButton = findViewById(ViewIds.metric_layout);
        metricCheck = findViewById(ViewIds.metric_check);
        metricLabel = findViewById(ViewIds.metric_text);

        imperialButton = findViewById(ViewIds.imperial_layout);
        imperialCheck = findViewById(ViewIds.imperial_check);
        imperialLabel = findViewById(ViewIds.imperial_text);

        ProgressBar spinner = findViewById(ViewIds.progress_bar);

        metricLabel.setText(TranslationManager.getInstance().translate("API_Configuration_Metric"));
        imperialLabel.setText(TranslationManager.getInstance().translate("API_Configuration_Imperial"));

        metricButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedUnit = "Metrics";
                updateSelection(selectedUnit);
            }
        });

        imperialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedUnit = "Imperial";
                updateSelection(selectedUnit);
            }
        });
    }

    /**
     * Any unit string other than "Metrics" or "Imperial" leaves both checks hidden and both rows
     * on the default background.
     */
    private void updateSelection(String unit) {
        metricCheck.setVisibility(unit.equals("Metrics") ? View.VISIBLE : View.INVISIBLE);
        metricButton.setBackgroundColor(getResources().getColor(unit.equals("Metrics") ? ColorIds.selected_background : ColorIds.default_background));

        imperialCheck.setVisibility(unit.equals("Imperial") ? View.VISIBLE : View.INVISIBLE);
        imperialButton.setBackgroundColor(getResources().getColor(unit.equals("Imperial") ? ColorIds.selected_background : ColorIds.default_background));
    }

    @Override
    public void onBackPressed() {
        // Example: launched with "Imperial", the user taps metric and gets RESULT_OK with
        // "Metrics", but tapping imperial again first gives RESULT_CANCELED. Launched with no
        // extra, originalUnit is null, so even the default "Metrics" comes back with RESULT_OK.
        if (selectedUnit != null && !selectedUnit.equals(originalUnit)) {
            final Intent result = new Intent();
            result.putExtra(KEY_CHOSEN_UNIT, selectedUnit);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The status bar colour is set only for the homeowner package, matching the toolbar choice
        // in setupToolbar.
        if (getPackageName().equalsIgnoreCase("com.evnelio.homeowner")) {
            getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, ColorIds.status_bar));
        }

        setContentView(LayoutRes.activity_units_list);

        setupToolbar();

        ProgressBar spinner = findViewById(ViewIds.progress_bar);
        // Runs before bindViews, so the row labels are translated after the translations are
        // ensured.
        TranslationManager.getInstance().ensureTranslations(getApplicationContext());

        // Saved state wins over the launch extra; the intent is read only when there is no
        // saved state.
        if (state != null) {
            selectedUnit = state.getString(KEY_CHOSEN_UNIT);
            originalUnit = state.getString(KEY_CURRENT_UNIT);
        } else if (getIntent().hasExtra(KEY_CHOSEN_UNIT)) {
            selectedUnit = this.getIntent().getStringExtra(KEY_CHOSEN_UNIT);
            originalUnit = selectedUnit;
        }

        // Defaults to metric when neither saved state nor the launch extra gave a unit;
        // originalUnit is left as it was.
        if (selectedUnit == null) {
            selectedUnit = "Metrics";
        }

        // updateSelection needs the views bound first.
        bindViews();
        updateSelection(selectedUnit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow produces the same result as the back key.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values come back in onCreate whenever the activity is recreated.
        outState.putString(KEY_CHOSEN_UNIT, selectedUnit);
        outState.putString(KEY_CURRENT_UNIT, originalUnit);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with removeListener in onStop; the monitor registers its broadcast receiver when
        // its first listener is added.
        ConnectivityMonitor.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConnectivityMonitor.getInstance().removeListener(this);
    }

    /**
     * Connectivity changes need no action on this screen.
     */
    @Override
    public void onConnectivityChanged() {
    }

}
