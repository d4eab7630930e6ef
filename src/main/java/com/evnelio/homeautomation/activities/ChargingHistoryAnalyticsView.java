/*
 * Hosts an energy/distance unit toggle above a ChargingHistoryAnalyticSummaryView. The selected
 * unit lives in the shared ChargingHistoryCache. A click on the inactive unit's label switches
 * that mode, recolours both labels, rebuilds the summary rows, logs analytics, saves the choice to
 * SharedPreferences and posts a history reload through the refresher. init replays the saved
 * choice by clicking the matching label. setData later sets the button texts, passes the appliance
 * map and refresher to the summary view, and refreshes.
 */
package com.evnelio.homeautomation.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.selreRo.ApplianceDetail;

import app.selrero.refresh.ChargingHistoryRefresher;

import app.state.ChargingHistoryCache;

import java.util.Map;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import core.AppContextHolder;

import compat.ContextColors;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;

public class ChargingHistoryAnalyticsView extends LinearLayout {

	/**
	 * The click handlers save these ordinals and init reads them back, so reordering the constants
	 * changes what saved selections mean.
	 */
	public enum ValueUnit {ENERGY,DISTANCE};

	private TextView energyButton;
	private TextView distanceButton;
	private ChargingHistoryAnalyticSummaryView summaryView;

	private Map<String, ApplianceDetail> applianceDetails;
	private ChargingHistoryRefresher refresher;

    public ChargingHistoryAnalyticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Energy gets the selected colour only in ENERGY mode, and distance gets it in every other
     * mode, so exactly one label is highlighted.
     */
    private void updateUnitColors() {
        energyButton.setTextColor(ChargingHistoryCache.getInstance().getDisplayMode() == ValueUnit.ENERGY ? ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.unit_selected) : ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.unit_unselected));
        distanceButton.setTextColor(ChargingHistoryCache.getInstance().getDisplayMode() == ValueUnit.ENERGY ? ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.unit_unselected) : ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.unit_selected));
    }

    private void refreshSummary() {
		summaryView.refreshRows();
    }

    /**
     * Called from the constructor; the summary view and both buttons must exist in the inflated
     * layout before the listeners and the restore step below run.
     */
    public void init() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(LayoutRes.charging_history_analytics_view, this);
		summaryView = (ChargingHistoryAnalyticSummaryView) findViewById(IdRes.analytics_summary_view);

        energyButton = (TextView) rootView.findViewById(IdRes.energy_unit_button);
        energyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the unit that is already active does nothing: nothing is saved, logged
                // or reloaded.
                if (ValueUnit.ENERGY != ChargingHistoryCache.getInstance().getDisplayMode()) {
                    ChargingHistoryCache.getInstance().setDisplayMode(ValueUnit.ENERGY);
                    updateUnitColors();
                    refreshSummary();
					AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("EV Charger History","Unit Change").setLabel("Energy").build());
					FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
					Bundle bundle = new Bundle();
					bundle.putString("action", "Energy");
					firebaseAnalytics.logEvent("EV_History_Unit_Change", bundle);

					// Runs after the click returns and sets the mode again before reloading. The
					// reload is skipped while no refresher has been supplied, as during init.
					new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (refresher != null) {
                                ChargingHistoryCache.getInstance().setDisplayMode(ValueUnit.ENERGY);
                                refresher.refreshHistory();
                            }
                        }
                    });
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("sp_ev_charger_history", Context.MODE_PRIVATE);
                    // commit writes synchronously, so the choice is stored before the next init
                    // reads it.
                    sharedPreferences.edit().putInt("value_selection", ValueUnit.ENERGY.ordinal()).commit();
                }
            }
        });

        distanceButton = (TextView) rootView.findViewById(IdRes.distance_unit_button);
        distanceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the energy handler, with DISTANCE as the target mode.
                if (ValueUnit.DISTANCE != ChargingHistoryCache.getInstance().getDisplayMode()) {
                    ChargingHistoryCache.getInstance().setDisplayMode(ValueUnit.DISTANCE);
                    updateUnitColors();
                    refreshSummary();
					AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("EV Charger History","Unit Change").setLabel("Distance").build());
					FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Distance");
                    firebaseAnalytics.logEvent("EV_History_Unit_Change", bundle);

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (refresher != null) {
                                ChargingHistoryCache.getInstance().setDisplayMode(ValueUnit.DISTANCE);
                                refresher.refreshHistory();
                            }
                        }
                    });
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("sp_ev_charger_history", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putInt("value_selection", ValueUnit.DISTANCE.ordinal()).commit();
                }
            }
        });

		// restore the last selected unit
		SharedPreferences sp = getContext().getSharedPreferences("sp_ev_charger_history", Context.MODE_PRIVATE);
		// With nothing saved, distance is the default.
		int defaultValue = ValueUnit.DISTANCE.ordinal();
		int selectedValue = sp.getInt("value_selection", defaultValue);
		// performClick runs the listeners above, so restoring works like a tap; if the cache
		// already holds the saved mode, the click does nothing and the colours wait for refresh. A
		// stored value matching neither ordinal is ignored. At this point the summary has no map,
		// so its refreshRows returns early.
		if (selectedValue == ValueUnit.DISTANCE.ordinal()) {
			distanceButton.performClick();
		} else if (selectedValue == ValueUnit.ENERGY.ordinal()){
			energyButton.performClick();
		}

	}

	/**
	 * Button texts come from translations, and the distance label follows the same "Imperial"
	 * check the summary uses to convert values.
	 */
	public void setData(ChargingHistoryRefresher refresher, Map<String, ApplianceDetail> applianceDetails) {

		this.applianceDetails = applianceDetails;

		if (energyButton != null) {
			energyButton.setText(TranslationManager.getInstance().translate("API_SelreRo_Units_KWH__MAX_10"));
		}
		if (distanceButton != null) {
			String systemOfUnits = LocaleProvider.getInstance().getMeasurementSystem(AppContextHolder.getInstance().getContext());
			if (systemOfUnits != null && systemOfUnits.equals("Imperial")) {
				distanceButton.setText(TranslationManager.getInstance().translate("API_SelreRo_Units_Miles__MAX_10"));
			} else {
				distanceButton.setText(TranslationManager.getInstance().translate("API_SelreRo_Units_Km__MAX_10"));
			}
		}

		this.refresher = refresher;

		// Must come before refresh so the rows are rebuilt from the new map, and so the checkboxes
		// can reach the refresher.
		summaryView.setData(applianceDetails,refresher);

		refresh();
	}

	/**
	 * Recolours the labels and rebuilds the rows from the current cache mode, with no analytics
	 * and no history reload.
	 */
	public void refresh() {
        updateUnitColors();
		refreshSummary();
	}
}
