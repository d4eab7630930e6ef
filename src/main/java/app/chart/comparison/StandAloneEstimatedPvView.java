/*
 * Builds a self-contained panel that fetches a site's estimated PV production and shows it in up
 * to three value slots. The constructor inflates the layout, binds the child views and calls
 * populate, which requests the data and fills in the fixed translated labels. The response
 * callback then decides which slots are shown. Energy goes in the first slot, bill reduction or
 * CO2 in the second, and CO2 in the third only when bill reduction is also present. Failures are
 * logged and reported to both analytics services, tagged with the site id.
 */
package app.chart.comparison;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.EstimatedPVProductionModel;
import com.evnelio.common.models.EstimatedProductionResponse;
import com.evnelio.common.utils.FileLogger;
import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import api.CallEnqueuer;
import core.AppContextHolder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StandAloneEstimatedPvView extends LinearLayout {
    private TextView titleView;
    private TextView firstValueView;
    private TextView firstTextView;
    private ImageView secondImageView;
    private TextView secondValueView;
    private TextView secondTextView;
    private TextView thirdValueView;
    private TextView thirdTextView;
    private TextView effectDescriptionView;

    /**
     * Holds the model from the last successful response; it is replaced on each successful reply,
     * even when it is null.
     */
    private EstimatedPVProductionModel estimatedProduction;
    private LinearLayout thirdPlaceholderWrapper;
    private View secondSeparator;
    private View estimatedPvWrapper;

    /**
     * Fixed label used both for the third slot and, when there is no bill reduction, for the
     * second slot.
     */
    private String emissionSavingsLabel="CO2 Emission savings";
    /**
     * Stays 0 unless the hosting context implements Timestamped.
     */
    private long siteId;

    public StandAloneEstimatedPvView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Requests the estimated production for the current siteId and hands the call to CallEnqueuer,
     * which routes the result to productionCallback.
     */
    private void getEnergyConsumptionData() {
        Call<EstimatedProductionResponse> call = MainApiClient.getInstance().getStandAloneDashboardService()
                .getStandAloneEstimatedProduction(siteId, "EstimatedProduction");


        CallEnqueuer.enqueue(call, productionCallback);
    }

    private Callback<EstimatedProductionResponse> productionCallback = new Callback<EstimatedProductionResponse>() {
        @Override
        public void onResponse(Call<EstimatedProductionResponse> call, Response<EstimatedProductionResponse> response) {
            // An unsuccessful response or an empty body leaves every view as it is.
            if (response.isSuccessful() && response.body() != null) {
                estimatedProduction = response.body().getEstimatedPVProductionModel();
                // Without an estimated energy value the whole panel body is hidden, even if bill
                // reduction or CO2 data exists.
                if (estimatedProduction != null && estimatedProduction.getEstimatedEnergy() != null) {

                    firstValueView.setText(String.format("%s %s", estimatedProduction.getEstimatedEnergy().getValue(), estimatedProduction.getEstimatedEnergy().getUnit()));

                    if (estimatedProduction.getElectricBillReduction() != null) {
                        secondImageView.setImageDrawable(getResources().getDrawable(R.drawable.cellular_meter_money));
                        // The unit is placed before the value with no space, so unit "$" and value
                        // "120" display as "$120".
                        secondValueView.setText(estimatedProduction.getElectricBillReduction().getUnit() +estimatedProduction.getElectricBillReduction().getValue());

                        // Shrink the value text once it is laid out if it wraps onto more than one line
                        secondValueView.post(new Runnable() {
                            @Override
                            public void run() {
                                    if(secondValueView.getLineCount()>1){
                                        secondValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    }

                            }
                        });
                        secondTextView.setText(TranslationManager.getInstance().getString(TranslationManager.estimatedProductionBillReduction));

                        // The third slot appears only when both bill reduction and CO2 are
                        // present. Otherwise it is hidden together with its separator.
                        if (estimatedProduction.getCo2() != null) {
                            thirdPlaceholderWrapper.setVisibility(View.VISIBLE);
                            secondSeparator.setVisibility(View.VISIBLE);
                            thirdValueView.setText(String.format("%s %s", estimatedProduction.getCo2().getValue(), estimatedProduction.getCo2().getUnit()));
                        } else {
                            thirdPlaceholderWrapper.setVisibility(View.GONE);
                            secondSeparator.setVisibility(View.GONE);
                        }
                    } else if (estimatedProduction.getCo2() != null) {
                        secondImageView.setImageDrawable(getResources().getDrawable(R.drawable.cellular_meter_co2));
                        secondValueView.setText(String.format("%s %s", estimatedProduction.getCo2().getValue(), estimatedProduction.getCo2().getUnit()));
                        thirdPlaceholderWrapper.setVisibility(View.GONE);
                        secondSeparator.setVisibility(View.GONE);
                        setEmissionSavingsText(secondTextView);

                    }
                }else {
                    estimatedPvWrapper.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void onFailure(Call<EstimatedProductionResponse> call, Throwable t) {
            // All three reports use only the throwable's message, which may be null.
            FileLogger.logDebug(t.getMessage());

            // siteId is sent as the event value here and as a string label in the Firebase event
            // below.
            AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("Error", "Get Estimated Production").setLabel(t.getMessage()).setValue(siteId).build());
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
            Bundle bundle = new Bundle();
            bundle.putString("info", t.getMessage());
            bundle.putString("label", siteId + "");
            firebaseAnalytics.logEvent("Error_Get_Estimated_Production", bundle);
        }
    };

    private void initViews(Context context) {
        // The site id must be read before populate runs, because the request built there uses it.
        if (context instanceof Timestamped){
            siteId=((Timestamped) context).getTimestamp();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.stand_alone_estimated_pv_layout, this);
        titleView = (TextView) view.findViewById(R.id.estimated_pv_title);
        firstValueView = (TextView) view.findViewById(R.id.first_value_placeholder);
        firstTextView = (TextView) view.findViewById(R.id.first_text_placeholder);
        secondImageView = (ImageView) view.findViewById(R.id.second_image_placeholder);
        secondValueView = (TextView) view.findViewById(R.id.second_value_placeholder);
        secondTextView = (TextView) view.findViewById(R.id.second_text_placeholder);
        thirdValueView = (TextView) view.findViewById(R.id.third_value_placeholder);
        thirdTextView = (TextView) view.findViewById(R.id.third_text_placeholder);
        effectDescriptionView = (TextView) view.findViewById(R.id.estimated_effect_description);
        thirdPlaceholderWrapper = (LinearLayout) view.findViewById(R.id.third_placeholder_wrapper);
        secondSeparator = view.findViewById(R.id.second_separator);
        estimatedPvWrapper = view.findViewById(R.id.estimated_pv_wrapper);
        // The request is issued during construction, so each new view fetches once, and each later
        // populate call fetches again.
        populate();
    }



    // Shows the "2" of CO2 as a smaller subscript
    private void setEmissionSavingsText(TextView textView) {
        // Only the first "2" is styled. For "CO2 Emission savings", indexOf gives 2, so the span
        // covers the characters from index 2 to 3.
        if (emissionSavingsLabel.contains("2")) {
            SpannableString ss = new SpannableString(emissionSavingsLabel);
            // Both spans use flag 0 and cover the same single character, so the digit is both
            // lowered and scaled to 80 percent.
            ss.setSpan(new SubscriptSpan(), emissionSavingsLabel.indexOf("2"), emissionSavingsLabel.indexOf("2") + 1,0);
            ss.setSpan(new RelativeSizeSpan(0.8f), emissionSavingsLabel.indexOf("2"), emissionSavingsLabel.indexOf("2") + 1, 0);
            textView.setText(ss);
        } else {
            textView.setText(emissionSavingsLabel);
        }

    }



    /**
     * Sets the static translated texts after starting the request. The data-driven texts come
     * later from productionCallback.
     */
    public void populate() {
        getEnergyConsumptionData();
        titleView.setText(TranslationManager.getInstance().getString(TranslationManager.estimatedProductionTitle));
        firstTextView.setText(TranslationManager.getInstance().getString(TranslationManager.estimatedProductionEnergy));
        effectDescriptionView.setText(TranslationManager.getInstance().getString(TranslationManager.estimatedProductionExplanation));
        // The third slot's label is always set here, while its value is set only when the response
        // carries CO2 together with a bill reduction.
        setEmissionSavingsText(thirdTextView);
    }


    /**
     * Adds nothing beyond the superclass behaviour. This view is built through the Context
     * constructor, which does the inflation itself.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
