/*
 * Shows a single toggle for a charger's excess-PV setting and returns the charger when the user
 * leaves. onCreate reads the charger from "arg_ev_charger", and bindViews sets up the toolbar, the
 * translated texts and the toggle's starting state. Back, whether from the system or the toolbar's
 * up arrow, writes the toggle into the charger, logs a change to both analytics trackers, and
 * returns the charger with a "shouldSaveChanges" flag as RESULT_OK.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.UiUtils;

import compat.ContextColors;
import core.AppContextHolder;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;

public class CarExcessPVActivity extends HomeAutomationBaseActivity {

    /**
     * Fetched at construction; it sends the Google Analytics hit in onBackPressed.
     */
    private Tracker tracker = AnalyticsProvider.getInstance().getTracker();
    private FirebaseAnalytics analytics;

    private SelreRo selreRo;
    private ToggleButton excessPvToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean tabletSize = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());

        //from pkg name
        if( AppContextHolder.getInstance().getContext().getPackageName().equals( "com.evnelio.homeowner" ) ) {
            int currentOrientation = tabletSize ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(currentOrientation);
        }

        setContentView(LayoutRes.activity_solar_activation);
        analytics = FirebaseAnalytics.getInstance(this);
        // May be null. The toggle then starts unchecked and nothing is written back, but the
        // result is still RESULT_OK.
        selreRo = getIntent().getParcelableExtra("arg_ev_charger");
        bindViews();

    }

    private void bindViews() {
        // The toolbar stub is inflated before the content views are looked up.
        setupToolbar();

        TextView titleView = (TextView) findViewById(IdRes.toggle_label);
        excessPvToggle = (ToggleButton) findViewById(IdRes.solar_activation_excess_pv_toggle_button);
        TextView scheduleBodyView = (TextView) findViewById(IdRes.solar_activation_schedule_body_view);
        TextView noteTitleView = (TextView) findViewById(IdRes.solar_activation_note_title_view);
        TextView noteBodyView = (TextView) findViewById(IdRes.solar_activation_note_body_view);

        titleView.setText(TranslationManager.getInstance().translate("API_SelreRo_Schedule_Solar_Activation_Title__MAX_30"));
        scheduleBodyView.setText(TranslationManager.getInstance().translate("API_SelreRo_Schedule_Solar_Activation_Body__MAX_30"));
        noteTitleView.setText(TranslationManager.getInstance().translate("API_SelreRo_Schedule_Solar_Activation_Note_Title__MAX_15"));
        noteBodyView.setText(TranslationManager.getInstance().translate("API_SelreRo_Schedule_Solar_Activation_Note_Body__MAX_150"));

        // -1 marks excess PV as active, -2 as inactive
        excessPvToggle.setChecked(selreRo != null && selreRo.getExcessPV() != null && selreRo.getExcessPV().equals(-1));
    }

    private void setupToolbar() {

        boolean ho =  AppContextHolder.getInstance().getContext().getPackageName().equals( "com.evnelio.homeowner" );

        ViewStub viewStub = (ViewStub) findViewById(IdRes.simple_toolbar_recyclerview_stub);
        if(ho) {
            viewStub.setLayoutResource(LayoutRes.simple_toolbar_recycler_homeowner);
            getWindow().setStatusBarColor(ContextColors.getColor(this ,ColorRes.statusBarColorHO));
        }else {
            viewStub.setLayoutResource(LayoutRes.simple_toolbar_recycler);
        }
        viewStub.inflate();
        Toolbar bar = (Toolbar) findViewById(IdRes.mainToolBar);

        // Registering the toolbar as the support action bar makes the up arrow arrive as
        // android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_SelreRo_Schedule_Solar_Activation_Title__MAX_30"));
    }

    @Override
    public void onBackPressed() {
        // Captured before the write below, which overwrites the value this compares against.
        boolean startExcessPv = selreRo != null && selreRo.getExcessPV() != null && selreRo.getExcessPV().intValue() == -1;
        // Back always writes the toggle state into the charger, when one was passed, as -1 or -2
        // and returns it. There is no cancel path.
        if (selreRo != null) {
            selreRo.setExcessPV(excessPvToggle.isChecked() ? -1 : -2);
        }

        // The test parses as (!startExcessPv) == isChecked, so it is true only when the toggle
        // differs from the starting state. For example, a start of -1 gives startExcessPv true;
        // with the toggle unchecked, false == false is true, and "Disable Excess" is logged.
        if (selreRo != null && selreRo.getExcessPV() != null && !startExcessPv == excessPvToggle.isChecked()) {
            tracker.send(new HitBuilders.EventBuilder("EV Charger", "Schedule Change")
                    .setLabel(selreRo.getExcessPV().intValue() == -1 ? "Enable Excess" : "Disable Excess").build());
            Bundle bundle = new Bundle();
            bundle.putString("action", selreRo.getExcessPV().intValue() == -1 ? "Enable Excess" : "Disable Excess");
            analytics.logEvent("EV_Schedule_Change", bundle);
        }

        Intent intent = new Intent();
        intent.putExtra("arg_ev_charger", selreRo);
        // Uses the same change test, so the flag is false when nothing changed or no charger was
        // passed.
        intent.putExtra("shouldSaveChanges", selreRo != null && (!startExcessPv == excessPvToggle.isChecked()));
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed through onBackPressed, so it writes back and returns the same
        // result as the system back.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
