/*
 * Shows a card with production and consumption totals, each optionally split into self-consumption
 * and export/import parts, with a proportional bar. Call bind first to look up the views and set
 * bar colours, then bindUtilization with a map keyed by measure name to fill the texts, colours
 * and visibility. Clicks on the toggle area go through onClick to toggle, which flips between
 * expand and collapse and animates the two sections' heights. The static expanded flag is shared
 * by every card and reapplied on each bind. The per-instance expandedState decides whether the
 * bars may appear at all.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.AppContextHolder;
import core.ColorIds;
import core.ViewIds;
import app.dashboard.charts3.EnergyGraphController;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters.EnergyChartPagerAdapter;

import com.evnelio.common.charts.views.UtilizationMeasuresBarView;
import com.evnelio.common.models.UtilizationElement;

import java.text.NumberFormat;
import java.util.Map;

public class UtilizationCard implements View.OnClickListener {

    /**
     * Static, so toggling one card changes the state every other card sees at its next
     * bindUtilization. The value also persists across rebinds for as long as the class stays
     * loaded.
     */
    public static boolean expanded = false;

    private final EnergyGraphController host;
    private final Context context;
    private View toggleArea;
    private LinearLayout productionSection;
    private LinearLayout consumptionSection;
    private TextView productionLabel, consumptionLabel;
    private TextView productionSelfConsumptionLabel, productionImportLabel;
    private TextView consumptionSelfLabel, consumptionExportLabel;
    private TextView productionSelfConsumptionValue;
    private TextView consumptionSelfValue;
    private TextView productionExportValue, consumptionImportValue;
    private TextView productionValue, consumptionValue;
    private ImageView expandArrow;
    private LinearLayout productionBarContainer;
    private LinearLayout productionTextContainer;
    private LinearLayout consumptionTextContainer;
    private LinearLayout consumptionBarContainer;
    private View expandedDivider;
    private LinearLayout productionLayout;
    private LinearLayout consumptionLayout;
    private LinearLayout consumptionSelfLayout;
    private LinearLayout productionSelfLayout;
    private UtilizationMeasuresBarView productionBar;
    private UtilizationMeasuresBarView consumptionBar;
    public boolean clickable;
    private boolean hideBars;

    /**
     * Boxed and possibly null. getExpandedState treats null as false, which hides the bars in
     * bindUtilization.
     */
    public Boolean expandedState;

    /**
     * Shrinks the view linearly from its current measured height to 0, then sets it GONE on the
     * final frame. The layout height is left at the last computed value, and expandView resets it
     * before growing the view again.
     */
    public static void collapseView(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // Example: an initial height of 200 px at interpolatedTime 0.25 gives 200 - 50
                    // = 150 px.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Measures the view to find its natural height, then starts it at 1 px before making it
     * VISIBLE. This makes it grow from almost nothing instead of appearing at full size for one
     * frame.
     */
    public static void expandView(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT rather than the measured
                // pixel value, so later content changes can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        v.startAnimation(a);
    }
    static {
        new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
    }
    /**
     * Only stores the context and host. All view fields stay null until bind runs, so expand,
     * collapse and bindUtilization must not be called before it.
     */
    public UtilizationCard(Context context, long viewId, EnergyGraphController host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Decides from the static flag, so the result depends on the last card that expanded or
     * collapsed.
     */
    public void toggle() {
        if (!expanded) {
            expand(true);
        }
        else {
            collapse(true);
        }
    }

    /**
     * Sets the shared flag, turns the arrow to 180 degrees and hides the divider. It then animates
     * both sections to GONE. With animate false the arrow turns in 0 ms, but the sections still
     * use collapseView's height-based duration. expandedState is not changed here.
     */
    public void expand(boolean animate) {
        expanded = true;
        expandArrow.animate().rotation(180).setDuration(animate ? 300L : 0L);
        expandedDivider.setVisibility(View.GONE);
        collapseView(consumptionSection);
        collapseView(productionSection);
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
    }

    /**
     * Reverses expand: clears the shared flag, turns the arrow back, shows the divider and grows
     * both sections back. It also returns the production label, production value and consumption
     * layout to zero horizontal translation.
     */
    public void collapse(boolean animate) {
        expanded = false;
        expandArrow.animate().rotation(0f).setDuration(animate ? 300L : 0L);
        expandedDivider.setVisibility(View.VISIBLE);
        expandView(consumptionSection);
        expandView(productionSection);
        productionLabel.animate().translationX(0f).setDuration(animate ? 300L : 0L);
        productionValue.animate().translationX(0f).setDuration(animate ? 300L : 0L);
        consumptionLayout.animate().translationX(0f).setDuration(animate ? 300L : 0);
    }

    /**
     * Looks up every view from the container and must run before bindUtilization. toggleArea may
     * be missing here, but bindUtilization uses it without a null check. The two bars must exist
     * because setBarColors is called on them unconditionally.
     */
    public void bind(View container, boolean clickable, boolean hideBars) {
        this.hideBars = hideBars;
        toggleArea = container.findViewById(ViewIds.toggle_area);
        productionSection = (LinearLayout) container.findViewById(ViewIds.production_section);
        consumptionSection = (LinearLayout) container.findViewById(ViewIds.consumption_section);

        productionLabel = (TextView) container.findViewById(ViewIds.production_label);
        consumptionLabel = (TextView) container.findViewById(ViewIds.consumption_label);
        productionSelfConsumptionLabel = (TextView) container.findViewById(ViewIds.production_self_consumption_label);
        productionImportLabel = (TextView) container.findViewById(ViewIds.production_import_label);
        consumptionSelfLabel = (TextView) container.findViewById(ViewIds.consumption_self_label);
        consumptionExportLabel = (TextView) container.findViewById(ViewIds.consumption_export_label);

        productionSelfConsumptionValue = (TextView) container.findViewById(ViewIds.production_self_consumption_value);
        consumptionSelfValue = (TextView) container.findViewById(ViewIds.consumption_self_value);
        productionExportValue = (TextView) container.findViewById(ViewIds.production_export_value);
        consumptionImportValue = (TextView) container.findViewById(ViewIds.consumption_import_value);
        productionValue = (TextView) container.findViewById(ViewIds.production_value);
        consumptionValue = (TextView) container.findViewById(ViewIds.consumption_value);
        expandArrow = (ImageView) container.findViewById(ViewIds.expand_arrow);
        productionBarContainer = container.findViewById(ViewIds.production_bar_container);
        productionTextContainer = container.findViewById(ViewIds.production_text_container);
        ; consumptionTextContainer = container.findViewById(ViewIds.consumption_text_container);
        ; consumptionBarContainer = container.findViewById(ViewIds.consumption_bar_container);
        ; productionSelfLayout = (LinearLayout) container.findViewById(ViewIds.production_self_layout);
        ; consumptionSelfLayout = (LinearLayout) container.findViewById(ViewIds.consumption_self_layout);
        ; expandedDivider = container.findViewById(ViewIds.expanded_divider);
        container.findViewById(ViewIds.utilization_header);
        consumptionLayout = (LinearLayout) container.findViewById(ViewIds.consumption_layout);
        productionLayout = (LinearLayout) container.findViewById(ViewIds.production_layout);

        productionBar = (UtilizationMeasuresBarView) container.findViewById(ViewIds.production_bar);
        consumptionBar = (UtilizationMeasuresBarView) container.findViewById(ViewIds.consumption_bar);

        this.clickable = clickable;
        // A non-clickable card keeps its toggle area visible but disabled. bindUtilization then
        // also never attaches the click listener.
        if (!clickable && toggleArea != null)
            toggleArea.setEnabled(false);

        // Colour order is self-consumption, then production (import for the consumption bar), then
        // unknown. This matches the argument order used with setWeights and setValues in
        // bindUtilization.
        productionBar.setBarColors(context.getResources().getColor(ColorIds.utilization_self_consumption),
                context.getResources().getColor(ColorIds.utilization_production),
                context.getResources().getColor(ColorIds.utilization_unknown));
        consumptionBar.setBarColors(context.getResources().getColor(ColorIds.utilization_self_consumption),
                context.getResources().getColor(ColorIds.utilization_import),
                context.getResources().getColor(ColorIds.utilization_unknown));
    }

    /**
     * Returns false for null, so a card whose state was never set behaves as not expanded.
     */
    public Boolean getExpandedState() {
        return expandedState != null && expandedState;
    }

    public void setExpandedState(Boolean exp) {
        expandedState = exp;
    }
    /**
     * Keys read from the map: production, consumption, selfConsumptionForProduction, export,
     * unknownProductionPercentage, selfConsumptionForConsumption, import and
     * unknownConsumptionPercentage. Any of them may be absent. Values are formatted in the app
     * locale with at most two decimals, e.g. 1234.567 shows as "1,234.57" in an English locale.
     */
    public void bindUtilization(Map<String, UtilizationElement> utilizationMeasures) {
        NumberFormat f = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        f.setMaximumFractionDigits(2);
        String productionUnit = utilizationMeasures.get("production") != null ? utilizationMeasures.get("production").getUnit() : "";
        String consumptionUnit = utilizationMeasures.get("consumption") != null && utilizationMeasures.get("consumption").getUnit() != null ? utilizationMeasures.get("consumption").getUnit() : "";
        // Reapplies the shared expanded state. The sections are also set GONE directly so they are
        // hidden at once rather than only after collapseView's animation has run.
        if (expanded) {
            expand(false);
            expandArrow.setRotation(180);
            productionSection.setVisibility(View.GONE);
            consumptionSection.setVisibility(View.GONE);
        }
        else {
            productionSection.setVisibility(View.VISIBLE);
            consumptionSection.setVisibility(View.VISIBLE);
        }

        // The card toggles only when both production and consumption are present.
        if (clickable && utilizationMeasures.get("production") != null && utilizationMeasures.get("consumption") != null) {
            toggleArea.setOnClickListener(this);

        }
        if (utilizationMeasures.get("production") != null) {
            toggleArea.setVisibility(View.VISIBLE);
            productionLayout.setVisibility(View.VISIBLE);
            productionSection.setVisibility(View.VISIBLE);
            productionLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_System_Production") + ": ");
            productionValue.setText(f.format(utilizationMeasures.get("production").getValue()) + " " + productionUnit);
            productionValue.setTextColor(androidx.core.content.ContextCompat.getColor(AppContextHolder.getInstance().getContext(), ColorIds.utilization_production));
            // Only a self-consumption value of 0 or more shows the split. A negative value hides
            // the self-consumption part and the production bar. The export amount appears in
            // productionExportValue next to the label named productionImportLabel.
            if (utilizationMeasures.get("selfConsumptionForProduction") != null
                    && utilizationMeasures.get("selfConsumptionForProduction") .getValue() >= 0) {
                productionSelfConsumptionLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_Production_Consumption") + ": ");
                productionSelfConsumptionValue.setText(f.format(utilizationMeasures.get("selfConsumptionForProduction").getValue()) + " " + productionUnit);
                productionImportLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_Production_Import") + ": ");
                if (utilizationMeasures.get("export") != null)
                    productionExportValue.setText(f.format(utilizationMeasures.get("export").getValue()) + " " + productionUnit);
            }
            else {
                productionSelfLayout.setVisibility(View.GONE);
                productionSelfConsumptionLabel.setVisibility(View.GONE);
                productionSelfConsumptionValue.setVisibility(View.GONE);
                productionImportLabel.setVisibility(View.GONE);
                productionExportValue.setVisibility(View.GONE);
                // hide utilization bar
                productionBar.setVisibility(View.GONE);
            }

            // Grey out the bars
            if ((utilizationMeasures.get("export") != null && utilizationMeasures.get("export").getPercentage() == -1f) ||
                    (utilizationMeasures.get("selfConsumptionForProduction") != null && utilizationMeasures.get("selfConsumptionForProduction").getPercentage() == -1f) ||
                    (utilizationMeasures.get("export") == null || utilizationMeasures.get("selfConsumptionForProduction") == null)) {
                productionSelfConsumptionValue.setTextColor(Color.BLACK);
                productionExportValue.setTextColor(Color.BLACK);
                productionBar.setEnabled(false);
            }
            else {
                productionBar.setEnabled(true);
                productionBar.setVisibility(View.VISIBLE);
                productionSelfConsumptionLabel.setVisibility(View.VISIBLE);
                productionImportLabel.setVisibility(View.VISIBLE);
                // Weights are set only when both percentages are 0 or more. Otherwise the bar
                // keeps whatever values it had before.
                if (utilizationMeasures.get("selfConsumptionForProduction") != null
                        && utilizationMeasures.get("selfConsumptionForProduction").getPercentage() >= 0
                        && (utilizationMeasures.get("export") != null
                        && utilizationMeasures.get("export").getPercentage() >= 0)) {
                    if (utilizationMeasures.get("unknownProductionPercentage") != null
                            && utilizationMeasures.get("unknownProductionPercentage").getPercentage() >= 0) {
                        // Fractions become percent, e.g. self 0.6, export 0.3 and unknown 0.1 give
                        // weights 60, 30 and 10. Without a usable unknown share, setValues gets
                        // only the first two.
                        productionBar.setWeights(
                                (utilizationMeasures.get("selfConsumptionForProduction").getPercentage() * 100),
                                (utilizationMeasures.get("export").getPercentage() * 100),
                                (utilizationMeasures.get("unknownProductionPercentage").getPercentage() * 100));
                    }
                    else {
                        productionBar.setValues(utilizationMeasures.get("selfConsumptionForProduction").getPercentage() * 100, utilizationMeasures.get("export").getPercentage() * 100);
                    }
                }
                productionSelfConsumptionValue.setTextColor(androidx.core.content.ContextCompat.getColor(AppContextHolder.getInstance().getContext(), ColorIds.utilization_self_consumption));
                productionExportValue.setTextColor(androidx.core.content.ContextCompat.getColor(AppContextHolder.getInstance().getContext(), ColorIds.utilization_export));
            }
        }
        else {
            // Without a production element every production view is hidden. The toggle area is
            // still shown at the end of this method.
            productionLayout.setVisibility(View.GONE);
            productionSelfLayout.setVisibility(View.GONE);
            productionSection.setVisibility(View.GONE);
            productionBar.setVisibility(View.GONE);
            productionLabel.setVisibility(View.GONE);
            productionValue.setVisibility(View.GONE);
            productionSelfConsumptionLabel.setVisibility(View.GONE);
            productionSelfConsumptionValue.setVisibility(View.GONE);
            productionImportLabel.setVisibility(View.GONE);
            productionExportValue.setVisibility(View.GONE);
        }
        // Mirrors the production block, using selfConsumptionForConsumption and import, with the
        // consumption label strings.
        if (utilizationMeasures.get("consumption") != null) {
            toggleArea.setVisibility(View.VISIBLE);
            consumptionLayout.setVisibility(View.VISIBLE);
            consumptionSection.setVisibility(View.VISIBLE);
            consumptionLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_Consumption_Title") + ": ");
            consumptionValue.setText(f.format(utilizationMeasures.get("consumption").getValue()) + " " + consumptionUnit);
            consumptionValue.setTextColor(androidx.core.content.ContextCompat.getColor(AppContextHolder.getInstance().getContext(), ColorIds.utilization_consumption));
            if (utilizationMeasures.get("selfConsumptionForConsumption") != null
                    && utilizationMeasures.get("selfConsumptionForConsumption").getValue() >= 0) {
                consumptionSelfLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_Consumption_Consumption") + ": ");
                consumptionSelfValue.setText(f.format(utilizationMeasures.get("selfConsumptionForConsumption").getValue()) + " " + consumptionUnit);
                consumptionExportLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_Consumption_Export") + ": ");
                if (utilizationMeasures.get("import") != null)
                    consumptionImportValue.setText(f.format(utilizationMeasures.get("import").getValue()) + " " + consumptionUnit);
            }
            else {
                consumptionSelfLayout.setVisibility(View.GONE);
                consumptionBar.setVisibility(View.GONE);
                consumptionSelfLabel.setVisibility(View.GONE);
                consumptionSelfValue.setVisibility(View.GONE);
                consumptionExportLabel.setVisibility(View.GONE);
                consumptionImportValue.setVisibility(View.GONE);
            }

            // Grey out the bars
            if (
                    (utilizationMeasures.get("selfConsumptionForConsumption") != null && utilizationMeasures.get("selfConsumptionForConsumption").getPercentage() == -1f)
                            || (utilizationMeasures.get("import") != null && utilizationMeasures.get("import").getPercentage() == -1f)
                            || (utilizationMeasures.get("selfConsumptionForConsumption") == null || utilizationMeasures.get("import") == null)) {
                consumptionSelfValue.setTextColor(Color.BLACK);
                consumptionImportValue.setTextColor(Color.BLACK);
                consumptionBar.setEnabled(false);
            }
            else {
                consumptionBar.setEnabled(true);
                consumptionBar.setVisibility(View.VISIBLE);
                consumptionSelfLabel.setVisibility(View.VISIBLE);
                consumptionExportLabel.setVisibility(View.VISIBLE);
                if (utilizationMeasures.get("selfConsumptionForConsumption") != null
                        && utilizationMeasures.get("selfConsumptionForConsumption").getPercentage() >= 0
                        && (utilizationMeasures.get("import") != null
                        && utilizationMeasures.get("import").getPercentage() >= 0)) {
                    if (utilizationMeasures.get("unknownConsumptionPercentage") != null
                            && utilizationMeasures.get("unknownConsumptionPercentage").getPercentage() >= 0) {
                        consumptionBar.setWeights(
                                (utilizationMeasures.get("selfConsumptionForConsumption").getPercentage() * 100),
                                (utilizationMeasures.get("import").getPercentage() * 100),
                                (utilizationMeasures.get("unknownConsumptionPercentage").getPercentage() * 100));
                    }
                    else {
                        consumptionBar.setValues(utilizationMeasures.get("selfConsumptionForConsumption").getPercentage() * 100, utilizationMeasures.get("import").getPercentage() * 100);
                    }
                }
                consumptionSelfValue.setTextColor(androidx.core.content.ContextCompat.getColor(AppContextHolder.getInstance().getContext(), ColorIds.utilization_self_consumption));
                consumptionImportValue.setTextColor(androidx.core.content.ContextCompat.getColor(AppContextHolder.getInstance().getContext(), ColorIds.utilization_import));
            }
            // hideBars affects only the consumption side and the divider. The production bar is
            // left to the other rules.
            if (hideBars) {
                consumptionBar.setVisibility(View.GONE);
                consumptionBarContainer.setVisibility(View.GONE);
                consumptionTextContainer.setVisibility(View.GONE);
                expandedDivider.setVisibility(View.GONE);

            }

        }
        else {
            // The divider is hidden with the consumption block, since nothing sits below it.
            consumptionLayout.setVisibility(View.GONE);
            expandedDivider.setVisibility(View.GONE);
            consumptionSelfLayout.setVisibility(View.GONE);
            consumptionSection.setVisibility(View.GONE);
            consumptionBar.setVisibility(View.GONE);
            consumptionLabel.setVisibility(View.GONE);
            consumptionValue.setVisibility(View.GONE);
            consumptionSelfLabel.setVisibility(View.GONE);
            consumptionSelfValue.setVisibility(View.GONE);
            consumptionExportLabel.setVisibility(View.GONE);
            consumptionImportValue.setVisibility(View.GONE);
        }


        // Unless expandedState is true, both bars and their containers are hidden and the texts
        // centred. This overrides any bar visibility set above.
        if (!getExpandedState()) {
            productionBar.setVisibility(View.GONE);
            productionBarContainer.setVisibility(View.GONE);
            productionTextContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            consumptionBar.setVisibility(View.GONE);
            consumptionBarContainer.setVisibility(View.GONE);
            consumptionTextContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // The arrow appears only when the card is clickable, both totals exist and a bar is still
        // visible. It is never hidden here, so it keeps any earlier visibility.
        if (clickable && utilizationMeasures.get("production") != null && utilizationMeasures.get("consumption") != null
                && (productionBar.getVisibility() == View.VISIBLE || consumptionBar.getVisibility() == View.VISIBLE)) {

            expandArrow.setVisibility(View.VISIBLE);
        }
        // Shown unconditionally, even when both production and consumption are missing.
        toggleArea.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a host. Toggling also requires a visible bar, which matches the
     * condition under which bindUtilization shows the arrow.
     */
    @Override
    public void onClick(View v) {
        if (host == null)
            return;
        if (productionBar.getVisibility() == View.VISIBLE || consumptionBar.getVisibility() == View.VISIBLE) {
            toggle();
            EnergyChartPagerAdapter adapter = host.getGraphAdapter();
            if (adapter != null && host.getViewPager().getCurrentItem() + 1 >= adapter.getCount()) {
                adapter.getCount();
            }
        }
    }
}
