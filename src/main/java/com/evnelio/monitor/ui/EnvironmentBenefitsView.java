/*
 * Shows a site's environmental benefits, CO2 emissions saved and a trees-equivalent figure, in a
 * ViewFlipper that advances on its own and can also be stepped with two arrow buttons. The
 * constructor calls initViews, which inflates the layout, wires both arrows to one click listener
 * and sets the translated titles. loadBenefits cancels any pending request and enqueues a new one;
 * its callback stores the result in benefits and renders it through updateValues. A failed request
 * or an error response is reported to two analytics services, and the whole wrapper is hidden only
 * while no data has been received yet, so earlier values stay on screen.
 */
package com.evnelio.monitor.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.EnvironmentBenefits;
import com.evnelio.common.models.EnvironmentBenefitsResponse;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import java.text.NumberFormat;
import java.util.Locale;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import api.CallEnqueuer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnvironmentBenefitsView extends LinearLayout {

    private ImageView rightArrow;
    private ImageView leftArrow;
    private TextView gasEmissionsTitle;
    private TextView gasEmissionsValue;
    private TextView treesPlantedTitle;
    private TextView treesPlantedValue;
    private ViewFlipper flipper;
    private View wrapper;

    /**
     * Last benefits taken from a successful response; null until then, and hideIfEmpty uses that
     * null to decide whether to collapse the view.
     */
    private EnvironmentBenefits benefits = null;
    private FirebaseAnalytics analytics;

    public EnvironmentBenefitsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews();
    }

    /**
     * Shared by both arrows and told apart by identity, so any click not from rightArrow steps
     * backwards; automatic flipping is stopped around the manual step and resumed afterwards.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           flipper.stopFlipping();
            if (v == rightArrow) {
                flip(true);
            }
            else {
                flip(false);
            }
            flipper.startFlipping();
        }
    };

    /**
     * Latest request, kept so that the next loadBenefits can cancel it and only the newest request
     * stays pending.
     */
    private Call<EnvironmentBenefitsResponse> benefitsCall;
    public void loadBenefits(long siteId) {
        if (benefitsCall != null) {
            benefitsCall.cancel();
        }

        benefitsCall = MainApiClient.getInstance().getSiteJsonDataService().getEnvironmentBenefits(siteId);
        CallEnqueuer.enqueue(benefitsCall, benefitsCallback);
    }

    /**
     * One callback instance serves every request made by loadBenefits.
     */
    private Callback<EnvironmentBenefitsResponse> benefitsCallback = new Callback<EnvironmentBenefitsResponse>() {

        @Override
        public void onFailure(Call<EnvironmentBenefitsResponse> call, Throwable t) {
            // The throwable's message becomes the event label, and the same message is sent to
            // Firebase under the "info" key.
            AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("Error", "Env Benefits request failed").setLabel(t.getMessage()).build());
            Bundle bundle = new Bundle();
            bundle.putString("info", "request failed - " + t.getMessage());
            analytics.logEvent("Error_Env_Benefits", bundle);
            t.printStackTrace();
            // Collapses the view only if nothing was loaded before; a failed refresh leaves
            // earlier values visible.
            hideIfEmpty();
        }

        @Override
        public void onResponse(Call<EnvironmentBenefitsResponse> call, Response<EnvironmentBenefitsResponse> response) {
            // Three outcomes: a successful response with a body is shown; a successful response
            // with a null body and a non-2xx response both log and then call hideIfEmpty.
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    // Made visible again here because an earlier failure may have set the wrapper
                    // to GONE.
                    wrapper.setVisibility(VISIBLE);
                    // If the body holds no benefits this becomes null, and updateValues then
                    // leaves the previous text in place.
                    benefits = response.body().getEnvBenefits();
                    updateValues();
                }
                else {
                    AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("Error", "Env Benefits request failed").setLabel("Body is Null").build());
                    Bundle bundle = new Bundle();
                    bundle.putString("info", "request failed - Body is Null");
                    analytics.logEvent("Error_Env_Benefits", bundle);
                    FileLogger.logDebug("unSuccessful: " + response.code());
                    hideIfEmpty();
                }
            } else {
                AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("Error", "Env Benefits request failed").setLabel(Integer.toString(response.code())).build());
                Bundle bundle = new Bundle();
                bundle.putString("info", "request failed - " + response.code());
                analytics.logEvent("Error_Env_Benefits", bundle);
                FileLogger.logDebug("unSuccessful: " + response.code());
                hideIfEmpty();
            }
        }
    };

    /**
     * Called only from the error paths. It stops flipping as well as hiding, so the flipper does
     * not keep cycling behind a GONE view.
     */
    private void hideIfEmpty() {
        if (benefits == null) {
            wrapper.setVisibility(GONE);
            flipper.stopFlipping();
        }
    }

    /**
     * After stepping, updateValues rewrites the text and restarts automatic flipping.
     */
    private void flip(boolean right) {
        if (right) {
            flipper.showNext();
        } else {
            flipper.showPrevious();
        }
        updateValues();
    }

    /**
     * Does nothing while benefits is null. Numbers use the app's locale with at most two fraction
     * digits: in a US English locale a CO2 value of 1234.567 becomes "1,234.57", followed by a
     * space and the units string from the data.
     */
    private void updateValues() {
        if (benefits != null) {
            Locale locale = LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance());
            NumberFormat formatter = NumberFormat.getInstance(locale);
            formatter.setMaximumFractionDigits(2);
            gasEmissionsValue.setText(String.format("%s %s", formatter.format(benefits.getGasEmissionSaved().getCo2()), benefits.getGasEmissionSaved().getUnits()));
            treesPlantedValue.setText(formatter.format(benefits.getTreesPlanted()));
            updateTitles();
            // Automatic flipping restarts each time values are rendered, including after a load, a
            // manual flip or refresh.
            flipper.startFlipping();
        }
    }

    private void updateTitles() {
        gasEmissionsTitle.setText(TranslationManager.getInstance().translate("API_Dashboard_EnvBenefits_CO2EmissionSaved"));
        treesPlantedTitle.setText(TranslationManager.getInstance().translate("API_Dashboard_EnvBenefits_TreesEquivalentSaved"));
    }

    public EnvironmentBenefits getCurrentEnvironmentBenefits() {
        return benefits;
    }

    /**
     * Runs from the constructor. The analytics field must be set here before any request callback
     * can log to it.
     */
    public void initViews() {


        analytics = FirebaseAnalytics.getInstance(getContext());
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.environment_benefits_view, this);

        wrapper = root.findViewById(R.id.environment_benefits_wrapper);
        flipper = (ViewFlipper) root.findViewById(R.id.environment_benefits_flipper);
        rightArrow = (ImageView) root.findViewById(R.id.environment_benefits_right_arrow);
        leftArrow = (ImageView) root.findViewById(R.id.environment_benefits_left_arrow);

        gasEmissionsTitle = (TextView) root.findViewById(R.id.environment_benefits_gas_emissions_title);
        gasEmissionsValue = (TextView) root.findViewById(R.id.environment_benefits_gas_emissions_value);

        treesPlantedTitle = (TextView) root.findViewById(R.id.environment_benefits_trees_planted_title);
        treesPlantedValue = (TextView) root.findViewById(R.id.environment_benefits_trees_planted_value);

        rightArrow.setOnClickListener(arrowClickListener);
        leftArrow.setOnClickListener(arrowClickListener);

        // Titles are filled at construction, so they show before any data arrives.
        updateTitles();
    }

    /**
     * Re-renders from the stored benefits without a new request, and is a no-op before the first
     * successful load.
     */
    public void refresh() {
        updateValues();
    }
}
