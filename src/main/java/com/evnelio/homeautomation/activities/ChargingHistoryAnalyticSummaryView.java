/*
 * Shows a per-car table of minimum, maximum, average and total charging statistics under a header,
 * one inflated row per appliance. A caller passes the appliance map and a ChargingHistoryRefresher
 * to setData, then calls refreshRows. refreshRows clears the row container, reads the
 * energy/distance display mode from the shared ChargingHistoryCache singleton, formats each
 * appliance's statistics and hands them to addRow. Each row's checkbox mirrors a per-car selection
 * flag kept in the same cache. A user tap writes that flag, logs analytics events and asks the
 * refresher to reload the history.
 */
package com.evnelio.homeautomation.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.selreRo.ApplianceDetail;
import com.evnelio.common.models.selreRo.ApplianceStatistics;
import com.evnelio.common.utils.FileLogger;

import app.selrero.refresh.ChargingHistoryRefresher;

import app.state.ChargingHistoryCache;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import core.AppContextHolder;

import res.IdRes;
import res.LayoutRes;

public class ChargingHistoryAnalyticSummaryView extends LinearLayout {

    /**
     * Kept after initViews so addRow can inflate new rows on every rebuild.
     */
    private LayoutInflater inflater;
    private View rootView;

	/**
	 * Holds exactly the rows built by the last refreshRows pass.
	 */
	private LinearLayout rowContainer;
	private ChargingHistoryAnalyticSummaryHeaderView headerView;

    /**
     * Looked up by the carId given to addRow, and refreshRows passes each value's
     * getSiteApplianceUUID. A key that differs from that id leaves the row's name blank and its
     * checkbox untinted.
     */
    private Map<String, ApplianceDetail> applianceDetails;
    /**
     * True only when the last non-null map had exactly one entry; it picks the single-car row
     * layout and the header variant.
     */
    private boolean singleAppliance;
    private ChargingHistoryRefresher refresher;

    /**
     * One state set matching enabled views, paired in addRow with the appliance colour to tint the
     * checkbox.
     */
    static int[][] enabledStateSet = {
            new int[]{android.R.attr.state_enabled}
    };

    public ChargingHistoryAnalyticSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
         initViews();
    }

    /**
     * Builds one row and appends it to rowContainer; the four value strings are shown as given,
     * with null shown as empty. Only the name and checkbox views are null-checked, so both row
     * layouts must contain all four value views. setData must have run first, because the colour,
     * the name and the refresher all come from it.
     */
    public void addRow(final String carId, String min, String max, String avg, String total) {
        View inflated;
        // The single-car layout is chosen whenever setData saw exactly one appliance.
        if (singleAppliance) {
            inflated = inflater.inflate(LayoutRes.charging_history_summary_row_single, null);
        } else {
            inflated = inflater.inflate(LayoutRes.charging_history_summary_row, null);
        }

        TextView carName = (TextView) inflated.findViewById(IdRes.summary_car_name);
        TextView minimum = (TextView) inflated.findViewById(IdRes.summary_min);
        TextView maximum = (TextView) inflated.findViewById(IdRes.summary_max);
        TextView average = (TextView) inflated.findViewById(IdRes.summary_avg);
        TextView totalView = (TextView) inflated.findViewById(IdRes.summary_total);

        AppCompatCheckBox checkBox = (AppCompatCheckBox) inflated.findViewById(IdRes.summary_car_checkbox);
        if (checkBox != null) {
            // A missing flag counts as unchecked, so a car that was never selected starts cleared.
            Boolean selected = ChargingHistoryCache.getInstance().getApplianceFlags().get(carId);

            // detach the listener so restoring the state does not trigger it
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selected != null && selected);
            try {
                // A null map entry or null colour throws NullPointerException, and an unparsable
                // string throws IllegalArgumentException; both are caught below.
                checkBox.setSupportButtonTintList(new ColorStateList(enabledStateSet, new int[]{Color.parseColor(applianceDetails.get(carId).getColor())}));
            } catch (IllegalArgumentException | NullPointerException e) {
                // keep the default tint for a malformed or missing color
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, final boolean checked) {
                    FileLogger.logDebug("onCheckedChanged  carId:" + carId);
                    // isPressed is false when the change did not come from a touch, so such a
                    // change only redraws the rows from the cache and writes no flag or analytics.
                    if (!view.isPressed()) {
                        refreshRows();
                        return;
                    }
                    // Posting defers the cache write, analytics and history reload until the
                    // current checked-change dispatch returns; the refresher from setData is used
                    // by then.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // addRow reads this flag back on the next rebuild to restore the
                            // checkbox.
                            ChargingHistoryCache.getInstance().setApplianceFlag(carId, checked);

                            AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("EV Charger History", "Car Selection").build());
                            FirebaseAnalytics.getInstance(getContext()).logEvent("EV_History_Car_Selection", new Bundle());
                            refresher.refreshHistory();
                        }
                    });
                }
            });

        }
        if (carName != null) {
            // Falls back to an empty name when the car is unknown to the map or has no name.
            carName.setText(applianceDetails.get(carId) == null || applianceDetails.get(carId).getName() == null ? "" : applianceDetails.get(carId).getName());
        }
        minimum.setText(min == null ? "" : min);
        maximum.setText(max == null ? "" : max);
        average.setText(avg == null ? "" : avg);
        totalView.setText(total == null ? "" : total);

        // Each row fills the width of the container it is added to.
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The row is inflated with a null root, so it normally has no parent. Detaching it here
        // keeps addView from failing on a view that already has one.
        if (inflated.getParent() != null) {
            ((ViewGroup) inflated.getParent()).removeView(inflated);
        }
        rowContainer.addView(inflated, rowParams);
    }


    /**
     * Called from the constructor. Inflating with this view as root attaches the summary layout
     * directly, and the container and header lookups below depend on ids inside it.
     */
    public void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(LayoutRes.charging_history_analytic_summary_view, this);
        rowContainer = (LinearLayout) rootView.findViewById(IdRes.summary_rows_container);
        headerView = rootView.findViewById(IdRes.summary_header);
    }

    /**
     * A null map leaves singleAppliance at its previous value (false at first) and makes the next
     * refreshRows return early. This only stores data; rows appear when refreshRows is called.
     */
    public void setData(Map<String, ApplianceDetail> applianceDetails, ChargingHistoryRefresher refresher) {
        this.applianceDetails = applianceDetails;
        if (this.applianceDetails != null) {
            singleAppliance = this.applianceDetails.size() == 1;
        }
        headerView.bindSummary(singleAppliance);
        this.refresher = refresher;
    }

    public void refreshRows() {

        // Until setData supplies a map there is nothing to draw, so existing rows are left as they
        // are.
        if (applianceDetails == null || inflater == null || rowContainer == null) {
            return;
        }

        // Clearing first keeps exactly one row per appliance across repeated refreshes.
        rowContainer.removeAllViews();

        if (applianceDetails != null) {
            // Rows are added in the map's own iteration order.
            Iterator it = applianceDetails.values().iterator();
            while (it.hasNext()) {
                ApplianceDetail applianceDetail = (ApplianceDetail) it.next();
                // The mode comes from the shared cache, so the unit buttons of
                // ChargingHistoryAnalyticsView decide which statistics are shown.
                ChargingHistoryAnalyticsView.ValueUnit vu = ChargingHistoryCache.getInstance().getDisplayMode();

                ApplianceStatistics as = null;
                // Each of the two modes looks up the appliance's statistics under its own key.
                switch (vu) {
                    case DISTANCE: {
                        String systemOfUnits = LocaleProvider.getInstance().getMeasurementSystem(AppContextHolder.getInstance().getContext());

                        as = applianceDetail.getApplianceStatistics("Distance");
                        if (systemOfUnits != null && systemOfUnits.equals("Imperial")) {
                            TranslationManager.getInstance().translate("API_SelreRo_Units_Miles__MAX_10");
                        } else {
                            TranslationManager.getInstance().translate("API_SelreRo_Units_Km__MAX_10");
                        }
                        break;
                    }
                    case ENERGY: {
                        as = applianceDetail.getApplianceStatistics("Energy");
                        TranslationManager.getInstance().translate("API_SelreRo_Units_KWH__MAX_10");
                        break;
                    }
                }

                // An appliance without statistics for the chosen mode still gets a row, with every
                // value "0".
                if (as == null) {
                    addRow(applianceDetail.getSiteApplianceUUID(), "0", "0", "0", "0");
                    continue;
                }

                String min, max, avg, total;

                // Any value other than "Imperial", including null, takes the metric branch.
                String systemOfUnits = LocaleProvider.getInstance().getMeasurementSystem(AppContextHolder.getInstance().getContext());
                if (vu == ChargingHistoryAnalyticsView.ValueUnit.DISTANCE) {
                    if (systemOfUnits != null && systemOfUnits.equals("Imperial")) {
                        // The pattern ##.## shows at most two fraction digits, with no grouping
                        // separators and the default locale's decimal symbol; imperial values are
                        // shown as stored.
                        DecimalFormat decimalFormat = new DecimalFormat("##.##");
                        min = decimalFormat.format(as.getMinimumValue());
                        DecimalFormat decimalFormat1 = new DecimalFormat("##.##");
                        max = decimalFormat1.format(as.getMaximumValue());
                        DecimalFormat decimalFormat2 = new DecimalFormat("##.##");
                        avg = decimalFormat2.format(as.getAverageValue());
                        DecimalFormat decimalFormat3 = new DecimalFormat("##.##");
                        total = decimalFormat3.format(as.getTotalValue());
                    } else {
                        // miles to kilometres
                        DecimalFormat decimalFormat = new DecimalFormat("##.##");
                        // Example: a stored 10 becomes about 16.09344 and is shown as "16.09".
                        min = decimalFormat.format(as.getMinimumValue() * 1.609344F);
                        DecimalFormat decimalFormat1 = new DecimalFormat("##.##");
                        max = decimalFormat1.format(as.getMaximumValue() * 1.609344F);
                        DecimalFormat decimalFormat2 = new DecimalFormat("##.##");
                        avg = decimalFormat2.format(as.getAverageValue() * 1.609344F);
                        DecimalFormat decimalFormat3 = new DecimalFormat("##.##");
                        total = decimalFormat3.format(as.getTotalValue() * 1.609344F);
                    }
                } else {
                    // energy shown in kWh
                    DecimalFormat decimalFormat = new DecimalFormat("##.##");
                    // Example: a stored 12500 becomes 12.5 and is shown as "12.5", since trailing
                    // zeros are dropped.
                    min = decimalFormat.format(as.getMinimumValue() / 1000.0F);
                    DecimalFormat decimalFormat1 = new DecimalFormat("##.##");
                    max = decimalFormat1.format(as.getMaximumValue() / 1000.0F);
                    DecimalFormat decimalFormat2 = new DecimalFormat("##.##");
                    avg = decimalFormat2.format(as.getAverageValue() / 1000.0F);
                    DecimalFormat decimalFormat3 = new DecimalFormat("##.##");
                    total = decimalFormat3.format(as.getTotalValue() / 1000.0F);
                }

                // The cache mode, the unit system and the stored figures decide these strings;
                // addRow only displays them.
                addRow(applianceDetail.getSiteApplianceUUID(), min, max, avg, total);
            }
        }

    }
}
