/*
 * A vertical LinearLayout that shows a charging analytics header. bindSummary clears any earlier
 * header and inflates either the charger layout or the charging-history layout into this view. It
 * then fills the min, max, average and total labels with translated text. The EV name label is
 * optional and is set only when the inflated layout contains it.
 */
package com.evnelio.homeautomation.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dashboard.charts3.TranslationManager;

import res.R;

public class ChargingHistoryAnalyticSummaryHeaderView extends LinearLayout {

    private View summaryView = null;

    /**
     * Constructor used when inflating from XML. It only sets the orientation, so the view has no
     * content until bindSummary is called.
     */
    public ChargingHistoryAnalyticSummaryHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void bindSummary(boolean isSelreRo) {

        // Dropping the old children first lets bindSummary be called again to switch between the
        // two layouts.
        removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;


        if (isSelreRo) {
             // With this view as root, inflate attaches the layout and returns this view, so
             // summaryView is the container and the lookups below search the new children.
             summaryView = mInflater.inflate(R.layout.ev_charger_analytics_header, this);
        } else {
             summaryView = mInflater.inflate(R.layout.charging_history_analytics_header, this);
        }

        TextView label = (TextView) summaryView.findViewById(R.id.ev_charger_name); // Ev
        // These four ids are used without a null check, so both layouts must contain them.
        TextView label_min = (TextView) summaryView.findViewById(R.id.label_min);
        TextView label_max = (TextView) summaryView.findViewById(R.id.label_max);
        TextView label_avg = (TextView) summaryView.findViewById(R.id.label_avg);
        TextView label_total = (TextView) summaryView.findViewById(R.id.label_total);
        label_min
                .setText(TranslationManager.getInstance().getString("API_SelreRo_Charging_History_Analytics_Min__MAX_8"));
        label_max
                .setText(TranslationManager.getInstance().getString("API_SelreRo_Charging_History_Analytics_Max__MAX_8"));
        label_avg
                .setText(TranslationManager.getInstance().getString("API_SelreRo_Charging_History_Analytics_Avg__MAX_8"));
        label_total
                .setText(TranslationManager.getInstance().getString("API_SelreRo_Charging_History_Analytics_Total__MAX_8"));

        if (label != null) {
            label
                    .setText(TranslationManager.getInstance().getString("API_SelreRo_Charging_History_Analytics_EV__MAX_8"));
        }

    }

}
