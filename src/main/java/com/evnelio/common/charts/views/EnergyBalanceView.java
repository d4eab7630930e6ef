/*
 * Draws an energy-balance chart. In detailed mode it shows a production column split into used and
 * exported energy and a consumption column split into battery, solar and imported energy; in
 * simple mode it shows two plain columns. Grid ticks, an x axis and a legend go with the chart.
 * Data arrives through setEnergyBalanceProvider, whose callback calls bindViews to look up the
 * child views and then setData. setData posts its work to the chart container so the measured size
 * is known, rescales the shared chart dimensions and rebuilds every child view. The draw methods
 * record highlight flags that updateLegend reads afterwards, so bars must be drawn before the
 * legend. Legend expansion lives in BillingPeriodAdapter.showCharts; a click flips it, stores it
 * and broadcasts an intent that each registered LegendReceiver answers with toggleLegend.
 */
package com.evnelio.common.charts.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.adapters2.BillingPeriodAdapter;

import core.AppContextHolder;
import core.ColorIds;
import core.DimenRes;
import res.DrawableRes;
import core.FontRes;
import res.LayoutRes;
import core.ViewIds;

import app.chart3.ConsumptionBarView;
import app.chart3.FlowIconLabelView;
import app.chart3.GridLineView;
import app.chart3.XAxisView;

import dashboard.ChartsDataSource;

import com.evnelio.common.models.UtilizationElement;
import com.evnelio.common.utils.UiUtils;

import app.dashboard.charts2.ChartsFragment;

import drawables.DrawableLoader;

import app.fonts.FontLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import provider.DataProvider;

import app.dashboard.charts3.TranslationManager;

/**
 * A LinearLayout that hosts the inflated layout and adds chart pieces as child views of the chart
 * container, rather than drawing on its own canvas.
 */
public class EnergyBalanceView extends LinearLayout {
    /**
     * These dimensions are static, so every instance shares them. The dp defaults hold only until
     * a posted setData replaces chartWidth and chartHeight with the measured container size, which
     * then applies to all instances.
     */
    private static float chartWidth = UiUtils.dpToPx(300, AppContextHolder.getInstance().getContext());
    private static float chartHeight = UiUtils.dpToPx(100, AppContextHolder.getInstance().getContext());
    /**
     * Vertical start of the bars and grid. Stacked segments add the pixel height of the segments
     * beneath them to this value.
     */
    private static final float baseY = UiUtils.dpToPx(10, AppContextHolder.getInstance().getContext());
    /**
     * Bar x positions are given in units of unitWidth, which is chartWidth divided by 8, or by 16
     * on large tablets. For example, with chartWidth 800 px the unit is 100 px, so the production
     * bar sits at 320 px and the consumption bar at 500 px.
     */
    private static float productionBarWidth = 3.2f;
    private static float exportBarWidth = 5.7f;
    private static float consumptionBarWidth = 5f;
    private static float landscapeConsumptionBarWidth = 10f;

    protected Context context;
    protected View rootView;
    private ViewGroup chartContainer;
    protected TextView titleText;
    protected TextView hiddenText;
    protected TextView noDataText;
    protected TextView loadingText;
    protected TextView exportLabel;
    protected TextView importLabel;
    protected TextView exportValue;
    protected TextView importValue;
    protected TextView exportUnit;
    protected TextView importUnit;
    protected LinearLayout legendContent;
    protected LinearLayout simpleBalanceLayout;
    protected LinearLayout legendLeft;
    protected LinearLayout legendRight;
    protected LinearLayout selfConsumptionLayout;
    protected LinearLayout legendToggleLayout;
    protected TextView selfConsumptionTitle;
    protected TextView selfConsumptionValue;
    protected TextView selfConsumptionUnit;
    protected TextView selfConsumptionPercent;
    protected TextView plusSign;
    protected ImageButton flowIcon;
    protected ImageButton selfConsumptionIcon;
    protected ImageButton legendToggleButton;
    private ChartsDataSource dataProvider;
    /**
     * The data value that maps onto chartHeight. A segment of value v spans v / valueScale *
     * chartHeight pixels, which is exactly the offset the stacked draw methods add to baseY.
     */
    private float valueScale;
    /**
     * Pixel width of each bar. It stays zero until the runnable posted by setData computes it, so
     * bars built before then are zero wide.
     */
    private float barWidth = 0;
    /**
     * Written by the draw methods when a segment exceeds 19% of the larger column (isLargeValue),
     * then read by updateLegend. A highlighted segment's legend entry is shown without its
     * percentage.
     */
    private boolean usedHighlighted, exportHighlighted, batteryHighlighted, solarHighlighted,
            selfConsumptionHighlighted, importHighlighted;
    /**
     * Chooses between the two production title keys and decides whether the self-consumed part of
     * consumption appears as separate FromSolar and FromBattery legend entries. Set by bindViews.
     */
    private boolean systemProduction = false;
    /**
     * Refreshed from UiUtils.isTablet on every onMeasure. In setData it picks the 45dp bar width.
     */
    private boolean narrowScreen;
    /**
     * Taken from getUtilization. It supplies units, label values and the legend lookups, while the
     * k map from getChartValues supplies the bar sizes and percentages.
     */
    private Map<String, UtilizationElement> utilizationMap;
    private String unitLabel = "kWh";
    /**
     * Assigned only in two branches of drawImportBar and passed as the import bar's last setData
     * argument. Because it is a field, it keeps its earlier value whenever neither branch runs.
     */
    private boolean importMarked = false;
    private DataProvider energyBalanceProvider;
    /**
     * Created together with the view but receives broadcasts only between registerLegendReceiver
     * and unregisterLegendReceiver.
     */
    LegendReceiver legendReceiver = new LegendReceiver();

    public EnergyBalanceView(Context context) {
        this(context, null);
    }

    public EnergyBalanceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * All constructors end here. It sets the static unit sizes on ConsumptionBarView, which
     * affects every bar in the process. It inflates the layout with this view as the root, so
     * rootView is this view. Only chartContainer is looked up here; every other view field stays
     * null until bindViews runs.
     */
    public EnergyBalanceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ConsumptionBarView.unitWidth = UiUtils.dpToPx(4, getContext());
        ConsumptionBarView.unitHeight = UiUtils.dpToPx(6, getContext());
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(
                LayoutRes.energyBalanceView, this);
        this.chartContainer = rootView.findViewById(ViewIds.chartContainer);
    }


    private void drawBars(Map<String, UtilizationElement> k, Map<String, UtilizationElement> r) {
        // isLandscape reports the large-tablet layout, which splits chartWidth into 16 units;
        // every other layout uses 8.
        int whatIsThis = isLandscape() ? 16 : narrowScreen ? 8 : 8;
        float canvasWidth = chartWidth;

        float unitWidth = canvasWidth / whatIsThis;

        // Both columns are scaled against the larger of total production and total consumption.
        // For example, production 120 and consumption 80 give 120, and every percentage threshold
        // below divides by it.
        float maximumValue = Math.max(k.get("production").getValue(), k.get("consumption").getValue());
        final Map<String, Pair<Integer, Integer>> colorsMap = getGraphColors();

        // In detailed mode each column is built from stacked segments. In simple mode
        // drawSimpleBars draws two whole columns and also fills the export and import text fields.
        if (dataProvider.isDetailedBalance()) {

            // production bar with export & used
            if (dataProvider.hasProduction() && dataProvider.isExportEnabled()) {
                // The gate uses the utilization map r, while the segment sizes come from k. A zero
                // production in r leaves the production column empty.
                if (r.get("production").getValue() > 0f) {

                    drawExportFlows(maximumValue, unitWidth, colorsMap, k);
                }
            } else {// production bar without export
                // Taken when there is no production or export is disabled. The column is drawn
                // whole, with no used/export split and no highlight.
                drawProductionBar(unitWidth, colorsMap, k);

            }

            // consumption Bar with battery and import
            if (dataProvider.hasConsumption()) {
                // drawBatteryFlows only runs with a positive consumption, so its divisions by
                // consumption never divide by zero.
                if (k.get("consumption").getValue() > 0f) {
                    drawBatteryFlows(maximumValue, unitWidth, colorsMap, k);
                }
            } else { //consumption Bar without battery and import
                drawConsumptionBar(unitWidth, colorsMap, k);
            }
        } else { // simple bars
            drawSimpleBars(unitWidth, colorsMap, k);
        }
    }

    /**
     * Adds one GridLineView per tick value, in list order. Each view receives the last value as
     * its maximum and the current unitLabel. With setWithLine(false) the views are told not to
     * draw the line itself.
     */
    private void drawGridLines(float x, final float y, float h, List<Float> yAxisRange) {
        for (float height : yAxisRange) {
            GridLineView gridLineView = new GridLineView(context);
            this.chartContainer.addView(gridLineView);
            gridLineView.update(
                    x,
                    y,
                    h,
                    height,
                    yAxisRange.get(yAxisRange.size() - 1),
                    this.unitLabel
            );
            gridLineView.setWithLine(false);
            gridLineView.invalidate();
        }

    }

    /**
     * Returns a scale slightly above maxValue so the tallest bar leaves 16dp of headroom. Example:
     * chartHeight 200 px and 16dp = 32 px give a factor of 168, so 84 becomes 84 / 168 * 200 =
     * 100; an 84 bar is then 168 px tall, 32 px short of the top.
     */
    private float valueToHeight(Float maxValue) {
        int spacingHeight = 16;
        float chartHeightFactor = chartHeight - UiUtils.dpToPx(spacingHeight, AppContextHolder.getInstance().getContext());
        return (maxValue / chartHeightFactor) * chartHeight;
    }

    /**
     * Scales to the largest value in k, whatever its key. An empty map makes Collections.max throw
     * NoSuchElementException.
     */
    private float computeValueScale(Map<String, UtilizationElement> utilizationElementMap) {
        List<Float> valuesList = new ArrayList<>();
        for (final String key : utilizationElementMap.keySet()) {
            valuesList.add(utilizationElementMap.get(key).getValue());
        }
        return valueToHeight(Collections.max(valuesList));
    }

    /**
     * Builds one legend row, a dot image plus a translated label, optionally followed by " (p%)".
     * Export and Used rows go to legendLeft and the rest to legendRight. It returns without adding
     * anything when the name is unknown or the matching utilization entry or value is null.
     */
    private void addLegendItem(Map<String, UtilizationElement> utilizationMap, String name, boolean showPercent, int percent) {
        final TextView textView = new TextView(context);
        textView.setTypeface(FontLoader.getFont(context, isLandscape() ? FontRes.legendFontLarge : FontRes.legendFont));
        textView.setTypeface(textView.getTypeface(), isLandscape() ? Typeface.NORMAL : Typeface.BOLD);
        // Each name is checked against its own utilization entry. Used depends on the production
        // entry, and the three self-consumption names all depend on selfConsumptionForConsumption.
        if (name.equalsIgnoreCase("export") && utilizationMap.get("export") != null && utilizationMap.get("export").getValue() != null) {
            textView.setTag(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Export__MAX_25"));
        } else if (name.equalsIgnoreCase("used") && utilizationMap.get("production") != null && utilizationMap.get("production").getValue() != null) {
            textView.setTag(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Used__MAX_15"));
        } else if (name.equalsIgnoreCase("import") && utilizationMap.get("import") != null && utilizationMap.get("import").getValue() != null) {
            textView.setTag(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Import__MAX_15"));
        } else if (name.equalsIgnoreCase("FromSolar") && utilizationMap.get("selfConsumptionForConsumption") != null && utilizationMap.get("selfConsumptionForConsumption").getValue() != null) {
            textView.setTag(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_From_Solar__MAX_12"));
        } else if (name.equalsIgnoreCase("FromBattery") && utilizationMap.get("selfConsumptionForConsumption") != null && utilizationMap.get("selfConsumptionForConsumption").getValue() != null) {
            textView.setTag(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_From_Battery__MAX_12"));

        } else if (name.equalsIgnoreCase("selfConsumption") && utilizationMap.get("selfConsumptionForConsumption") != null && utilizationMap.get("selfConsumptionForConsumption").getValue() != null) {
            textView.setTag(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Self_Consumption__MAX_25"));

        } else {
            return;
        }
        // Font, style and dot size depend on isLandscape: the large-tablet layout uses the larger
        // font, normal weight and a 9dp dot, while other layouts use bold with a 12dp dot.
        textView.setTextColor(getResources().getColor(ColorIds.legendText));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(DimenRes.legendTextSize));
        textView.setCompoundDrawablePadding((int) UiUtils.dpToPx(4, context));
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        Drawable d = DrawableLoader.getDrawable(context, isLandscape() ? DrawableRes.legendDotLarge : DrawableRes.legendDot);
        int x = (int) UiUtils.dpToPx(isLandscape() ? 9 : 12, getContext());
        d.setBounds(0, 0, x, x);
        // FromSolar and selfConsumption both fall through to the self-consumption colour. Every
        // other name has its own primary colour.
        d.setTint(name.equalsIgnoreCase("export") ? getResources().getColor(ColorIds.exportPrimary) :
                name.equalsIgnoreCase("used") ? getResources().getColor(ColorIds.productionPrimary) :
                        name.equalsIgnoreCase("import") ? getResources().getColor(ColorIds.consumptionPrimary) :
                                name.equalsIgnoreCase("FromBattery") ? getResources().getColor(ColorIds.batteryPrimary) :
                                        getResources().getColor(ColorIds.selfConsumptionPrimary));

        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        // Appends the percentage only when asked. For example, a label "Export" with 25 becomes
        // "Export (25%)".
        final String tag = textView.getTag().toString().concat(showPercent ? " (" + percent + "%)" : "");
        textView.setPadding(0, (int) UiUtils.dpToPx(5, AppContextHolder.getInstance().getContext()), 0, 0);

        // Routing compares the stored tag with a fresh translation, so Export and Used rows are
        // recognised by their translated text.
        if (textView.getTag().equals(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Export__MAX_25"))
                || textView.getTag().equals(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Used__MAX_15"))) {
            SpannableString spannableString = null;
            // The ImageSpan replaces one of the two padding spaces, leaving one space between dot
            // and text. The large-tablet layout puts the dot first; other layouts put it after the
            // label.
            if (isLandscape()) {
                spannableString = new SpannableString("  " + tag);
                spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                spannableString = new SpannableString(tag + "  ");
                spannableString.setSpan(imageSpan, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
            legendLeft.addView(textView, parms);
            return;
        }
        // Right-column rows always start with the dot.
        SpannableString spannableString = new SpannableString("  " + tag);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        legendRight.addView(textView, parms);

    }

    /**
     * Fills the self-consumption summary row. Without consumption the value is 0 and the unit and
     * opening parenthesis are blank. The percentage is rounded, so 42.6 shows as "43%)".
     */
    private void setSelfConsumptionLabels(float selfConsumptionPercent) {
        selfConsumptionValue.setText(UiUtils.formatNumberLocalized(String.valueOf(dataProvider.hasConsumption() ?
                utilizationMap.get("selfConsumptionForConsumption").getValue() : 0)) + " ");
        selfConsumptionUnit.setText(dataProvider.hasConsumption() ? utilizationMap.get("selfConsumptionForConsumption").getUnit() + " (" : "");
        this.selfConsumptionPercent.setText(Math.round(selfConsumptionPercent) + "%)");
        selfConsumptionTitle.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Self_Consumption__MAX_25") + " ");
        this.plusSign.setText("+");
        selfConsumptionIcon.setImageResource(DrawableRes.selfConsumptionIcon);
        flowIcon.setImageResource(DrawableRes.flowIcon);
    }


    /**
     * Because && binds tighter than ||, this is true when either (a) self-consumption is above 21
     * and solar is above 16, or (b) there is no battery share and solar rounds above 10%, or (c)
     * there is no solar and the battery share rounds above 10%. Clause (a) divides the rounded
     * value times 100 by the maximum. Example: self-consumption 30, solar 20, maximum 100 gives 30
     * > 21 and 20 > 16, so true.
     */
    private boolean shouldShowSolarLabel(Map<String, UtilizationElement> k, float maximumValue) {
        return (Math.round((k.get("selfConsumptionForConsumption").getValue() * 100)) / maximumValue) > 21
                && (Math.round((k.get("solar").getValue() * 100)) / maximumValue) > 16
                || (k.get("batterySelfConsumption").getValue() == 0
                && (Math.round((k.get("solar").getValue() * 100 / maximumValue))) > 10) || (k.get("solar").getValue() == 0
                && (Math.round((k.get("batterySelfConsumption").getValue() * 100 / maximumValue))) > 10);
    }

    /**
     * True when the value rounds below 10% of the maximum. For example, 9 of 100 is true and 10 of
     * 100 is false.
     */
    private boolean isSmallExport(float k, float maximumValue) {
        return Math.round((k * 100) / maximumValue) < 10;
    }

    /**
     * True when import is under 12% of the maximum, or when any of the listed pairings of low
     * solar, battery and import shares holds. Example: import 10 and maximum 100 give 10 < 12, so
     * true whatever the other values are.
     */
    private boolean shouldShowImportLabel(Map<String, UtilizationElement> k, float maximumValue) {
        return (Math.round(k.get("import").getValue() * 100 / maximumValue) < 12) ||
                k.get("import").getValue() == 0 && ((Math.round(k.get("solar").getValue() * 100 / maximumValue) < 16)) ||
                ((Math.round((k.get("solar").getValue() * 100) / maximumValue) < 16) &&
                        (Math.round((k.get("import").getValue() * 100) / maximumValue) < 15)) ||
                ((Math.round((k.get("solar").getValue() * 100) / maximumValue) < 7) &&
                        (Math.round((k.get("import").getValue() * 100) / maximumValue) < 28)) ||

                ((Math.round((k.get("batterySelfConsumption").getValue() * 100) / maximumValue) < 16) &&
                        (Math.round((k.get("solar").getValue() * 100) / maximumValue) < 30) &&
                        (Math.round((k.get("import").getValue() * 100) / maximumValue) < 20));
    }

    /**
     * Shows the no-data text and hides loading, legend and self-consumption views. Only an x axis
     * is drawn, and it uses a fixed scale from valueToHeight(60). Needs bindViews to have run,
     * because it touches the views bound there.
     */
    private void showNoData() {
        noDataText.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
        legendToggleLayout.setVisibility(View.GONE);
        legendContent.setVisibility(View.GONE);
        selfConsumptionLayout.setVisibility(View.GONE);
        chartContainer.setVisibility(View.VISIBLE);
        valueScale = valueToHeight(60f);
        drawXAxis();
        legendContent.removeAllViews();

    }


    /**
     * Same as the one-argument constructor; no data is requested and no views are bound.
     */
    public static EnergyBalanceView create(Context context) {
        return new EnergyBalanceView(context);
    }


    /**
     * Draws the battery segment as the bottom of the consumption column, starting at baseY, and
     * places its flow label half a bar width to the right of the bar's x position.
     */
    private void drawBatteryBar(float maximumValue, float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        ConsumptionBarView consumptionBarView = new ConsumptionBarView(context, barWidth);
        this.chartContainer.addView(consumptionBarView);
        boolean tempBatteryHighlighted = false;
        // Records the battery highlight for updateLegend; the local copy goes to this bar only.
        if (isLargeValue(k.get("batterySelfConsumption").getValue(), maximumValue)) {
            tempBatteryHighlighted = true;
            batteryHighlighted = true;
        } else {
            batteryHighlighted = false;
        }

        // The percentage is the battery share of total consumption. For example, battery 20 and
        // consumption 80 give 25.
        consumptionBarView.setData(unitWidth * (isLandscape() ? landscapeConsumptionBarWidth : consumptionBarWidth), baseY,
                chartHeight,
                k.get("batterySelfConsumption").getValue(),
                utilizationMap.get("batterySelfConsumption").getUnit(),
                TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20"),
                valueScale,
                colorsMap.get("battery").first,
                colorsMap.get("battery").second,
                utilizationMap.get("consumption").getValue(),
                tempBatteryHighlighted,
                Math.round(k.get("batterySelfConsumption").getValue() * 100 / k.get("consumption").getValue()),
                false,
                false,
                false);
        // The column's value text is drawn only by its topmost segment. The battery segment draws
        // it only when no solar and no import segment sits above it.
        consumptionBarView.setDrawText(!(k.get("solar").getValue() > 0) && !(k.get("import").getValue() > 0));
        consumptionBarView.invalidate();

        boolean hideLabel = false;
        FlowIconLabelView labelView = new FlowIconLabelView(context, k.get("batterySelfConsumption").getValue(), barWidth);
        this.chartContainer.addView(labelView);
        labelView.setValues((unitWidth * (isLandscape() ? landscapeConsumptionBarWidth : consumptionBarWidth)) + barWidth / 2,
                baseY,
                barWidth * 1.4f,
                0f,
                utilizationMap.get("batterySelfConsumption").getValue(),
                utilizationMap.get("batterySelfConsumption").getUnit(),
                "battery",
                true,
                hideLabel,
                false, false);
        labelView.invalidate();
    }

    /**
     * Builds the consumption column bottom-up: battery at the base, then solar offset by the
     * battery height, then import offset by the self-consumption height. Zero-valued segments are
     * skipped.
     */
    private void drawBatteryFlows(float maximumValue, float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        // draw battery Bar
        if (k.get("batterySelfConsumption").getValue() > 0f) {
            drawBatteryBar(maximumValue, unitWidth, colorsMap, k);
        }


        // draw solar Bar if not zero
        if (k.get("solar").getValue() > 0) {
            drawSolarBar(maximumValue, unitWidth, colorsMap, k);
        }

        // draw import Bar if not zero
        if (k.get("import").getValue() > 0) {
            drawImportBar(maximumValue, unitWidth, colorsMap, k);
        }


    }

    /**
     * Draws the export segment above the used segment of the production column, together with its
     * flow label.
     */
    private void drawExportBar(float maximumValue, float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        boolean tempexportHighlighted = false;

        ConsumptionBarView consumptionBarView2 = new ConsumptionBarView(context, barWidth);
        this.chartContainer.addView(consumptionBarView2);

        // Records the export highlight for updateLegend.
        if (isLargeValue(k.get("export").getValue(), maximumValue)) {
            tempexportHighlighted = true;
            exportHighlighted = true;
        } else {
            exportHighlighted = false;
        }
        boolean tempSelfSufficient = false, tempShowExportLabel = false;
        // If the used share is significant, the flow label is drawn in its self-sufficient form.
        // Otherwise an export below 10% of the maximum turns on the export label on the bar.
        if (isSignificant(k.get("used").getValue(), maximumValue)) {
            tempSelfSufficient = true;

        } else {
            if (isSmallExport(k.get("export").getValue(), maximumValue)) {
                tempShowExportLabel = true;
            }
        }

        // the export part sits on top of the used part
        consumptionBarView2.setData(unitWidth * (isLandscape() ? exportBarWidth : productionBarWidth),
                baseY - k.get("used").getValue() / valueScale * -chartHeight,
                chartHeight,
                k.get("export").getValue(),
                utilizationMap.get("export").getUnit(),
                TranslationManager.getInstance().translate(systemProduction ? "API_MyEvneLio_Dashboard_Legend_Label_System_Production__MAX_25" : "API_MyEvneLio_Dashboard_Production_Title__MAX_20"),
                valueScale,
                colorsMap.get("export").first,
                colorsMap.get("export").second,
                utilizationMap.get("production").getValue(),
                tempexportHighlighted,
                Math.round(k.get("export").getValue() * 100 / k.get("production").getValue()),
                false, tempShowExportLabel, (Math.round(k.get("export").getValue() * 100 / maximumValue) < 5)
        );
        // Export is always the top production segment, so it always draws the column text.
        consumptionBarView2.setDrawText(true);
        consumptionBarView2.invalidate();


        // The label shares the bar's vertical offset, baseY plus used / valueScale * chartHeight.
        // For example, used 30, valueScale 120, chartHeight 200 and baseY 26 give 76 px.
        // Horizontally it sits half a bar width left of the bar's x position.
        FlowIconLabelView labelView = new FlowIconLabelView(context, k.get("export").getValue(), barWidth);
        this.chartContainer.addView(labelView);
        labelView.setValues((unitWidth * (isLandscape() ? exportBarWidth : productionBarWidth)) - barWidth / 2,
                baseY - k.get("used").getValue() / valueScale * -chartHeight,
                barWidth * 2f,
                utilizationMap.get("export").getValue(),
                0f,
                utilizationMap.get("export").getUnit(),
                "export",
                tempSelfSufficient, (isLandscape() || Math.round(k.get("used").getValue() * 100 / maximumValue) > 5),

                (isLandscape() || Math.round(k.get("used").getValue() * 100 / maximumValue) > 5),
                true
        );
        labelView.invalidate();
    }

    /**
     * Whole production column at baseY with no highlight and a 0 percentage. It uses
     * productionBarWidth in every layout.
     */
    private void drawProductionBar(float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        ConsumptionBarView consumptionBarView = new ConsumptionBarView(context, barWidth);
        this.chartContainer.addView(consumptionBarView);
        consumptionBarView.setDrawText(true);
        consumptionBarView.setData(unitWidth * productionBarWidth, baseY,
                chartHeight,
                k.get("production").getValue(),
                utilizationMap.get("production").getUnit(),
                TranslationManager.getInstance().translate(systemProduction ? "API_MyEvneLio_Dashboard_Legend_Label_System_Production__MAX_25" : "API_MyEvneLio_Dashboard_Production_Title__MAX_20"),
                valueScale,
                colorsMap.get("production").first,
                colorsMap.get("production").second,
                utilizationMap.get("production").getValue(),
                false,
                0,
                false, false, false
        );
    }

    /**
     * Whole consumption column at baseY, using consumptionBarWidth even in the large-tablet
     * layout.
     */
    private void drawConsumptionBar(float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        ConsumptionBarView consumptionBarView = new ConsumptionBarView(context, barWidth);
        this.chartContainer.addView(consumptionBarView);
        consumptionBarView.setDrawText(true);
        consumptionBarView.setData(unitWidth * consumptionBarWidth, baseY,
                chartHeight,
                k.get("consumption").getValue(),
                utilizationMap.get("consumption").getUnit(),
                TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20"),
                valueScale,
                colorsMap.get("consumption").first,
                colorsMap.get("consumption").second,
                utilizationMap.get("consumption").getValue(),
                false,
                0,
                false, false, false
        );
    }

    /**
     * True above 19% of the maximum. For example, 20 of 100 gives 20 > 19, so the segment is
     * highlighted.
     */
    private boolean isLargeValue(float i, float maximumValue) {
        return (i * 100f) / maximumValue > 19;
    }

    /**
     * Draws the import segment on top of the self-consumed part of the consumption column. It
     * decides from the solar and battery shares whether the import label shows, whether the flow
     * label is self-sufficient and whether solar is drawn in it.
     */
    private void drawImportBar(float maximumValue, float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        boolean tempShowImportLabel = false, tempSelfSufficient = false, tempDrawSolar = false;
        boolean tempImportHighlighted = false;

        ConsumptionBarView consumptionBarView3 = new ConsumptionBarView(context, barWidth);
        this.chartContainer.addView(consumptionBarView3);

        // Records the import highlight for updateLegend.
        if (isLargeValue(k.get("import").getValue(), maximumValue)) {
            tempImportHighlighted = true;
            importHighlighted = true;
        } else {
            importHighlighted = false;
        }

        // The condition reads !solarSignificant || (!batterySignificant && solar under 30%),
        // because && binds tighter than ||. Example: solar 10, battery 20, maximum 100 gives 1000
        // / 100 = 10, not above 16, so the first branch is taken.
        if (k.get("solar").getValue() > 0) {
            if (!isSignificant(k.get("solar").getValue(), maximumValue)
                    || !isSignificant(k.get("batterySelfConsumption").getValue(), maximumValue)
                    && (Math.round((k.get("solar").getValue()) * 100 / maximumValue) < 30)) {
                tempShowImportLabel = shouldShowImportLabel(k, maximumValue);
                importMarked = tempShowImportLabel && isSelfSufficient(k, maximumValue);
            } else {
                tempSelfSufficient = true;
            }
        } else if (!isSignificant(k.get("batterySelfConsumption").getValue(), maximumValue)) {
            tempShowImportLabel = isSmallExport(k.get("import").getValue(), maximumValue);
            importMarked = true;
        } else {
            tempSelfSufficient = true;
        }
        // Solar is drawn in the flow label only when the label is not self-sufficient and
        // shouldShowSolarLabel agrees.
        tempDrawSolar = !tempSelfSufficient && shouldShowSolarLabel(k, maximumValue);


        // The offset is the self-consumption height. The percentage is the import share, 100 minus
        // the rounded self-consumption share: self-consumption 60 of consumption 100 gives 40.
        consumptionBarView3.setData(unitWidth * (isLandscape() ? landscapeConsumptionBarWidth : consumptionBarWidth),
                baseY - k.get("selfConsumptionForConsumption").getValue() / valueScale * -chartHeight,
                chartHeight,
                k.get("import").getValue(),
                utilizationMap.get("consumption").getUnit(),
                TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20"),
                valueScale,
                colorsMap.get("consumption").first,
                colorsMap.get("consumption").second,
                utilizationMap.get("consumption").getValue(),
                tempImportHighlighted,
                100 - Math.round(k.get("selfConsumptionForConsumption").getValue() * 100 / k.get("consumption").getValue()), tempShowImportLabel, false, importMarked);

        consumptionBarView3.setDrawText(true);
        consumptionBarView3.invalidate();
        FlowIconLabelView labelView2 = new FlowIconLabelView(context, k.get("import").getValue(), barWidth);
        this.chartContainer.addView(labelView2);

        // In the last argument the ternary takes everything after its colon as the else branch.
        // The large-tablet layout tests only the self-consumption share above 24; other layouts
        // test above 20, or a missing battery share, or missing solar.
        labelView2.setValues((unitWidth * (isLandscape() ? landscapeConsumptionBarWidth : consumptionBarWidth)) - barWidth / 2,
                baseY - k.get("selfConsumptionForConsumption").getValue() / valueScale * -chartHeight,
                barWidth * 2.4f,
                0f,
                utilizationMap.get("import").getValue(),
                utilizationMap.get("import").getUnit(),
                "import",
                tempSelfSufficient, tempDrawSolar,
                (Math.round(k.get("batterySelfConsumption").getValue() * 100 / maximumValue) > 25),
                isLandscape() ?
                        (Math.round(k.get("selfConsumptionForConsumption").getValue() * 100) / maximumValue) > 24
                        : ((Math.round(k.get("selfConsumptionForConsumption").getValue() * 100) / maximumValue) > 20)
                        || !(k.get("batterySelfConsumption").getValue() > 0) || !(k.get("solar").getValue() > 0)
        );

        labelView2.invalidate();
    }


    /**
     * Simple mode hides the detailed legend, shows the export and import figures from
     * utilizationMap, and draws only columns whose k value is positive.
     */
    private void drawSimpleBars(float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {

        legendContent.setVisibility(View.GONE);
        legendToggleLayout.setVisibility(View.GONE);
        simpleBalanceLayout.setVisibility(View.VISIBLE);
        exportLabel.setText(TranslationManager.getInstance()
                .translate("API_MyEvneLio_Dashboard_Legend_Label_Export__MAX_25"));
        importLabel.setText(TranslationManager.getInstance()
                .translate("API_MyEvneLio_Dashboard_Legend_Label_Import__MAX_15"));
        exportValue.setText(UiUtils.formatNumberLocalized(String.valueOf(
                utilizationMap.get("export").getValue())));
        importValue.setText(UiUtils.formatNumberLocalized(String.valueOf(
                utilizationMap.get("import").getValue())));
        exportUnit.setText(utilizationMap.get("export").getUnit());
        importUnit.setText(utilizationMap.get("import").getUnit());

        // draw production bar with value
        if (k.get("production").getValue() > 0f) {
            ConsumptionBarView consumptionBarView = new ConsumptionBarView(context, barWidth);
            this.chartContainer.addView(consumptionBarView);
            consumptionBarView.setDrawText(true);
            consumptionBarView.setData(unitWidth * (isLandscape() ? exportBarWidth : productionBarWidth), baseY,
                    chartHeight,
                    k.get("production").getValue(),
                    utilizationMap.get("production").getUnit(),
                    TranslationManager.getInstance().translate(systemProduction
                            ? "API_MyEvneLio_Dashboard_Legend_Label_System_Production__MAX_25"
                            : "API_MyEvneLio_Dashboard_Production_Title__MAX_20"),
                    valueScale,
                    colorsMap.get("production").first,
                    colorsMap.get("production").second,
                    utilizationMap.get("production").getValue(),
                    false,
                    0,
                    false, false, false
            );
        }

        // draw consumption bar
        if (k.get("consumption").getValue() > 0f) {
            ConsumptionBarView consumptionBarView = new ConsumptionBarView(context, barWidth);
            this.chartContainer.addView(consumptionBarView);
            consumptionBarView.setDrawText(true);
            consumptionBarView.setData(unitWidth * (isLandscape() ? landscapeConsumptionBarWidth : consumptionBarWidth), baseY,
                    chartHeight,
                    k.get("consumption").getValue(),
                    utilizationMap.get("consumption").getUnit(),
                    TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20"),
                    valueScale,
                    colorsMap.get("consumption").first,
                    colorsMap.get("consumption").second,
                    utilizationMap.get("consumption").getValue(),
                    false,
                    0,
                    false, false, false
            );
        }
    }

    /**
     * Draws the used segment and then the export segment above it. Used is gated on the
     * utilization map and export on k.
     */
    private void drawExportFlows(float maximumValue, float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        // draw used bar
        if (utilizationMap.get("used").getValue() > 0f) {
            drawUsedBar(maximumValue, unitWidth, colorsMap, k);
        }


        // draw export bar
        if (k.get("export").getValue() > 0) {

            drawExportBar(maximumValue, unitWidth, colorsMap, k);
        }

    }

    /**
     * The whole solar segment is skipped when the self-consumption percent is exactly -1, leaving
     * a gap that the import segment does not close.
     */
    private void drawSolarBar(float maximumValue, float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        if (dataProvider.getSelfConsumptionPercent() != -1f) {
            ConsumptionBarView consumptionBarView = new ConsumptionBarView(context, barWidth);
            this.chartContainer.addView(consumptionBarView);
            boolean tempSolarHighlighted = false, tempSmallSolar = false;
            // One size test sets both the solar and the self-consumption highlight, because the
            // legend shows only one of them depending on systemProduction.
            if (isLargeValue(k.get("solar").getValue(), maximumValue)) {
                tempSolarHighlighted = true;
                solarHighlighted = true;
                selfConsumptionHighlighted = true;
            } else {
                solarHighlighted = false;
                selfConsumptionHighlighted = false;
            }

            // Decides both the small-solar flag and the flow label's self-sufficient argument. A
            // zero battery share counts as significant.
            boolean batterySignificant = isSignificant(k.get("batterySelfConsumption").getValue(), maximumValue);

            // A solar segment below 8% of the maximum is marked small only when the battery share
            // under it is insignificant.
            tempSmallSolar = !batterySignificant && (Math.round((k.get("solar").getValue() * 100) / maximumValue) < 8);

            // the solar part sits on top of the battery part
            consumptionBarView.setData(unitWidth * (isLandscape() ? landscapeConsumptionBarWidth : consumptionBarWidth), baseY -
                            k.get("batterySelfConsumption").getValue() / valueScale * -chartHeight,
                    chartHeight,
                    k.get("solar").getValue(),
                    utilizationMap.get("solar").getUnit(),
                    TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20"),
                    valueScale,
                    colorsMap.get("selfConsumptionForConsumption").first,
                    colorsMap.get("selfConsumptionForConsumption").second,
                    utilizationMap.get("consumption").getValue(),
                    tempSolarHighlighted,
                    (Math.round(k.get("selfConsumptionForConsumption").getValue() * 100 / k.get("consumption").getValue())) -
                            (Math.round(k.get("batterySelfConsumption").getValue() * 100 / k.get("consumption").getValue())),
                    false, false, tempSmallSolar);

            // Solar draws the column text only when no import segment is stacked above it.
            consumptionBarView.setDrawText(!(k.get("import").getValue() > 0));
            consumptionBarView.invalidate();


            // The label repeats the bar's offset. Its solar drawing is on when the battery share
            // rounds above 20% or there is no battery at all.
            FlowIconLabelView labelView = new FlowIconLabelView(context, k.get("solar").getValue(), barWidth);
            this.chartContainer.addView(labelView);
            labelView.setValues((unitWidth * (isLandscape() ? landscapeConsumptionBarWidth : consumptionBarWidth)) + barWidth / 2,
                    baseY - k.get("batterySelfConsumption").getValue() / valueScale * -chartHeight,
                    barWidth * 1.4f,
                    0f,
                    utilizationMap.get("solar").getValue(),
                    utilizationMap.get("solar").getUnit(),
                    "solar",
                    batterySignificant,
                    (Math.round(k.get("batterySelfConsumption").getValue() * 100 / maximumValue) > 20)
                            || (k.get("batterySelfConsumption").getValue() == 0), false, false);

            labelView.invalidate();
        }

    }

    /**
     * Draws the lower production segment, the part used on site, together with its flow label.
     */
    private void drawUsedBar(float maximumValue, float unitWidth, Map<String, Pair<Integer, Integer>> colorsMap, Map<String, UtilizationElement> k) {
        boolean tempUsedHighlighted = false;

        ConsumptionBarView consumptionBarView0 = new ConsumptionBarView(context, barWidth);
        this.chartContainer.addView(consumptionBarView0);

        // this is a fake bar! same color as background. just to create transparent space
        consumptionBarView0.setData(unitWidth * productionBarWidth, baseY,
                chartHeight,
                0f,
                "",
                "",
                valueScale,
                Color.parseColor("#eeeeee"), // the gray background color
                Color.parseColor("#eeeeee"), // the gray background color
                k.get("production").getValue(),
                false,
                0,
                false, false, false
        );
        // Records the used highlight for updateLegend.
        if (isLargeValue(k.get("used").getValue(), maximumValue)) {
            tempUsedHighlighted = true;
            usedHighlighted = true;
        } else {
            usedHighlighted = false;
        }
        // The used percentage is 100 minus the rounded export share. For example, export 30 of
        // production 120 rounds to 25, giving 75.
        consumptionBarView0.setData(unitWidth * (isLandscape() ? exportBarWidth : productionBarWidth), baseY,
                chartHeight,
                k.get("used").getValue(),
                utilizationMap.get("used").getUnit(),
                TranslationManager.getInstance().translate(systemProduction ? "API_MyEvneLio_Dashboard_Legend_Label_System_Production__MAX_25" : "API_MyEvneLio_Dashboard_Production_Title__MAX_20"),
                valueScale,
                colorsMap.get("production").first,
                colorsMap.get("production").second,
                utilizationMap.get("used").getValue(),
                tempUsedHighlighted,
                ((100 - (Math.round(k.get("export").getValue() * 100 / k.get("production").getValue())))),
                false, false, false
        );
        // Used draws the column text only when no export segment sits above it.
        consumptionBarView0.setDrawText(!(k.get("export").getValue() > 0));
        consumptionBarView0.invalidate();


        // This label sits at baseY, aligned with the bar's x position rather than shifted by half
        // a bar.
        FlowIconLabelView labelView0 = new FlowIconLabelView(context, k.get("used").getValue(), barWidth);
        this.chartContainer.addView(labelView0);
        labelView0.setValues((unitWidth * (isLandscape() ? exportBarWidth : productionBarWidth)),
                baseY,
                barWidth * 2f,
                utilizationMap.get("used").getValue(),
                0f,
                utilizationMap.get("used").getUnit(),
                "used",
                true, false, false, false);
        labelView0.invalidate();
    }

    /**
     * Adds legend rows in a fixed order: export, used, import, self-consumption, battery. Totals
     * from dataProvider decide which rows appear, and the k values give the percentages. Highlight
     * flags from the latest drawBars decide whether the percentage is shown, so this must run
     * after drawBars.
     */
    private void updateLegend(Map<String, UtilizationElement> k) {
        //export
        if (dataProvider.getProduction() > 0 && dataProvider.getExport() > 0 && dataProvider.isExportEnabled()) {
            addLegendItem(utilizationMap, "export", !exportHighlighted,
                    Math.round(k.get("export").getValue() * 100 / k.get("production").getValue()));
        }

        // used
        if (dataProvider.getProduction() > 0 && dataProvider.getUsed() > 0) {
            addLegendItem(utilizationMap, "used", !usedHighlighted, (
                    (100 - (Math.round(k.get("export").getValue() * 100 / k.get("production").getValue())))));
        }

        // import
        if (dataProvider.getConsumption() > 0 && dataProvider.getImport() > 0) {
            addLegendItem(utilizationMap, "import", !importHighlighted, (
                    100 - Math.round(k.get("selfConsumptionForConsumption").getValue() * 100 / k.get("consumption").getValue())));
        }

        // from solar
        if (dataProvider.getConsumption() > 0 && dataProvider.getSelfConsumption() > 0) {
            // With systemProduction the self-consumed part is split. FromSolar gets the
            // self-consumption share minus the battery share (60% minus 20% gives 40%), and a
            // FromBattery row follows. Otherwise one selfConsumption row shows the whole share.
            if (systemProduction) {
                addLegendItem(utilizationMap, "FromSolar", !solarHighlighted, (
                        (Math.round(k.get("selfConsumptionForConsumption").getValue() * 100 / k.get("consumption").getValue()))) -
                                (Math.round(k.get("batterySelfConsumption").getValue() * 100 / k.get("consumption").getValue()))
                );
            } else {
                addLegendItem(utilizationMap, "selfConsumption", !selfConsumptionHighlighted, (
                        (Math.round(k.get("selfConsumptionForConsumption").getValue() * 100 / k.get("consumption").getValue()))));
            }
        }
        // from battery
        if (systemProduction && dataProvider.getConsumption() > 0 && dataProvider.getBatterySelfConsumption() > 0) {
            addLegendItem(utilizationMap, "FromBattery", !batteryHighlighted, (
                    Math.round(k.get("batterySelfConsumption").getValue() * 100 / k.get("consumption").getValue())));
        }

    }


    /**
     * Builds a new map on every call, pairing the primary and secondary colours for each key the
     * draw methods look up. The used segment reads production, and solar reads
     * selfConsumptionForConsumption.
     */
    private Map<String, Pair<Integer, Integer>> getGraphColors() {
        Map<String, Pair<Integer, Integer>> orangeColorsMap = new HashMap<>();
        orangeColorsMap.put("production", new Pair<>(getResources().getColor(ColorIds.productionPrimary), getResources().getColor(ColorIds.productionSecondary)));
        orangeColorsMap.put("export", new Pair<>(getResources().getColor(ColorIds.exportPrimary), getResources().getColor(ColorIds.exportSecondary)));
        orangeColorsMap.put("battery", new Pair<>(getResources().getColor(ColorIds.batteryPrimary), getResources().getColor(ColorIds.batterySecondary)));
        orangeColorsMap.put("selfConsumptionForConsumption", new Pair<>(getResources().getColor(ColorIds.selfConsumptionPrimary), getResources().getColor(ColorIds.selfConsumptionSecondary)));
        orangeColorsMap.put("consumption", new Pair<>(getResources().getColor(ColorIds.consumptionPrimary), getResources().getColor(ColorIds.consumptionSecondary)));
        return orangeColorsMap;
    }


    /**
     * Draws only the horizontal axis. With no dataProvider, as when redraw runs before setData, it
     * passes false as the has-data argument.
     */
    private void drawXAxis() {
        XAxisView xAxisView = new XAxisView(context);
        this.chartContainer.addView(xAxisView);
        xAxisView.update(10,
                baseY,
                chartHeight,
                chartWidth,
                dataProvider != null && dataProvider.hasData()
        );
        xAxisView.setDrawXAxis(true);
        xAxisView.setDrawYAxis(false);
        xAxisView.invalidate();
    }

    /**
     * Five evenly spaced ticks from 0 to valueScale. For example, 100 gives 0, 25, 50, 75 and 100,
     * and 100 becomes the maximum of every grid view.
     */
    private void drawGridTicks() {
        float tick = valueScale / 4;
        List<Float> grid = new ArrayList<>();
        grid.add(0f);
        for (int i = 1; i <= 4; i++) {
            grid.add(i * tick);
        }
        drawGridLines(
                0,
                baseY,
                chartHeight,
                grid);
    }

    /**
     * With solar present it returns false only when the import share is at least 5%, is at least
     * 8% with a battery share or at least 16% without one, and is at least 25% or solar is at
     * least 7%. Example: import 20, solar 10, no battery, maximum 100 meets every clause, so it
     * returns false.
     */
    private boolean isSelfSufficient(Map<String, UtilizationElement> k, float maximumValue) {
        if(k.get("solar").getValue() > 0) {
            return ((Math.round(k.get("import").getValue() * 100 / maximumValue) >= 5) &&
                    (((Math.round(k.get("import").getValue() * 100 / maximumValue) >= 8) &&
                            k.get("batterySelfConsumption").getValue() != 0) || (Math.round(k.get("import").getValue() * 100 / maximumValue) >= 16))
                    && ((Math.round(k.get("import").getValue() * 100 / maximumValue) >= 25) || (Math.round(k.get("solar").getValue() * 100 / maximumValue) >= 7))) ?  false : true;
        }
        else {
            // Without solar the result turns false once the battery share reaches 16%. For
            // example, battery 20 of 100 gives false.
            return ((Math.round(k.get("solar").getValue() * 100 / maximumValue) >= 8) ||
                    (Math.round(k.get("batterySelfConsumption").getValue()*100 / maximumValue) >= 16)) ? false : true;
        }
    }

    /**
     * Runs after the legend is built. It hides the legend when there is neither production nor
     * consumption, and hides the self-consumption row when its percent is negative. Otherwise it
     * keeps the visibility set in bindViews.
     */
    private void updateLegendVisibility(){
        if (!dataProvider.hasProduction() && dataProvider.hasConsumption() == false){
            // no production and no consumption data: hide the legend
            legendToggleLayout.setVisibility(View.GONE);
            legendContent.setVisibility(View.GONE);
            selfConsumptionLayout.setVisibility((dataProvider.hasConsumption() && systemProduction
                    && dataProvider.getSelfConsumptionPercent()> 0f) ?
                    VISIBLE : GONE);
        }
        else{
            if (dataProvider.getSelfConsumptionPercent() < 0f) // negative self-cons
            {
                selfConsumptionLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Note that the rounding is applied to 100 * v before dividing. For example, v 17 and maximum
     * 100 give 1700 / 100 = 17 > 16, so true; a zero value also counts as significant.
     */
    private boolean isSignificant(float v, float maximumValue) {
        return (Math.round(100 * (v)) / maximumValue > 16) || v == 0;
    }

    /**
     * Puts the view in its loading state. The chart is cleared and an axis and ticks are drawn at
     * a scale of valueToHeight(0), which is 0, so every tick is 0. The container stays hidden
     * until setData shows it.
     */
    public void redraw() {
        int redrawCounter[] = {0};
        if (redrawCounter[0] < 4000) {
            redrawCounter[0]++;
            this.chartContainer.removeAllViews();
            valueScale = valueToHeight(0f);
            drawXAxis();
            drawGridTicks();
            loadingText.setVisibility(View.VISIBLE);
            chartContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Syncs the legend with the shared BillingPeriodAdapter.showCharts flag over 200 ms. When
     * collapsing, the view is set to GONE before its fade starts. Without a bound toggle button it
     * does nothing.
     */
    public void toggleLegend() {

        if (legendToggleButton != null) {
            if (!BillingPeriodAdapter.showCharts) {
                legendToggleButton.setImageResource(DrawableRes.legendCollapsed);
                legendContent.setVisibility(GONE);
                legendContent.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .setListener(null).start();
            } else {
                legendToggleButton.setImageResource(DrawableRes.legendExpanded);
                legendContent.setVisibility(VISIBLE);
                legendContent.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .setListener(null).start();
            }
        }
    }

    /**
     * Must run before setData or showNoData, since it fills every view field they touch. It also
     * stores systemProduction, which picks labels and legend rows during drawing.
     */
    public void bindViews(boolean systemProduction) {
        titleText = (TextView) rootView.findViewById(ViewIds.energyBalanceTitle);
        hiddenText = (TextView) rootView.findViewById(ViewIds.energyBalanceHiddenText);
        noDataText = (TextView) rootView.findViewById(ViewIds.noDataText);
        loadingText = (TextView) rootView.findViewById(ViewIds.loadingText);
        legendToggleButton = (ImageButton) rootView.findViewById(ViewIds.legendToggleButton);
        legendToggleLayout = (LinearLayout) rootView.findViewById(ViewIds.legendToggleLayout);
        TextView legenTextLabel = (TextView) rootView.findViewById(ViewIds.legendLabel);
        this.systemProduction = systemProduction;
        titleText.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Energy_Balance__MAX_30"));
        noDataText.setText(TranslationManager.getInstance().translate("API_Charts_No_Data"));
        loadingText.setText(TranslationManager.getInstance().translate("API_Loading"));
        legenTextLabel.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label__MAX_12"));
        legenTextLabel.setVisibility(View.VISIBLE);
        hiddenText.setVisibility(View.GONE);
        legendContent = (LinearLayout) rootView.findViewById(ViewIds.legendContent);
        simpleBalanceLayout = (LinearLayout) rootView.findViewById(ViewIds.simpleBalanceLayout);
        exportLabel = (TextView) rootView.findViewById(ViewIds.exportLabel);
        importLabel = (TextView) rootView.findViewById(ViewIds.importLabel);
        exportValue = (TextView) rootView.findViewById(ViewIds.exportValue);
        importValue = (TextView) rootView.findViewById(ViewIds.importValue);
        exportUnit = (TextView) rootView.findViewById(ViewIds.exportUnit);
        importUnit = (TextView) rootView.findViewById(ViewIds.importUnit);
        legendLeft = (LinearLayout) rootView.findViewById(ViewIds.legendLeft);
        legendRight = (LinearLayout) rootView.findViewById(ViewIds.legendRight);
        selfConsumptionLayout = (LinearLayout) rootView.findViewById(ViewIds.selfConsumptionLayout);
        LinearLayout selfConsumptionValueContainer = (LinearLayout) rootView.findViewById(ViewIds.selfConsumptionValueContainer);
        plusSign = (TextView) rootView.findViewById(ViewIds.plusSign);
        flowIcon = (ImageButton) rootView.findViewById(ViewIds.flowIcon);
        selfConsumptionIcon = (ImageButton) rootView.findViewById(ViewIds.selfConsumptionIcon);
        selfConsumptionTitle = (TextView) rootView.findViewById(ViewIds.selfConsumptionTitle);
        selfConsumptionValue = (TextView) rootView.findViewById(ViewIds.selfConsumptionValue);
        selfConsumptionUnit = (TextView) rootView.findViewById(ViewIds.selfConsumptionUnit);
        selfConsumptionPercent = (TextView) rootView.findViewById(ViewIds.selfConsumptionPercent);
        // The self-consumption row starts visible only for system production;
        // updateLegendVisibility may hide it later.
        selfConsumptionLayout.setVisibility(systemProduction ? View.VISIBLE : View.GONE);
        // Posting lets redraw run after layout. When setData is called right after, as in
        // onDataLoaded, its runnable is queued behind this one, so the loading state is replaced
        // by the data.
        chartContainer.post(new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
        // Only views whose energyBalanceProvider is a ChartsFragment, outside the large-tablet
        // layout, take on the stored legend state at bind time.
        if (!isLandscape() && energyBalanceProvider instanceof ChartsFragment) {
            toggleLegend();
        }
        // The click does not toggle this view directly. It flips the shared flag, saves it
        // synchronously with commit, and broadcasts ExpandCollapseLegend, so the legend changes
        // only in views whose receiver is registered.
        legendToggleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingPeriodAdapter.showCharts = !BillingPeriodAdapter.showCharts;
                context.getSharedPreferences("is_legend_expanded", 0).edit()
                        .putBoolean("is_legend_expanded", BillingPeriodAdapter.showCharts)
                        .commit();
                Intent i = new Intent("ExpandCollapseLegend");
                getContext().sendBroadcast(i);

            }
        });
    }

    /**
     * Reports the large-tablet layout from UiUtils.isLargeTablet, not the device orientation.
     */
    public boolean isLandscape() {
        return UiUtils.isLargeTablet(context);
    }

    /**
     * Must be paired with unregisterLegendReceiver. Unregistering a receiver that was never
     * registered makes Android throw IllegalArgumentException.
     */
    public void registerLegendReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ExpandCollapseLegend");
        getContext().registerReceiver(legendReceiver, intentFilter);
    }

    public void unregisterLegendReceiver() {
        getContext().unregisterReceiver(legendReceiver);
    }

    /**
     * Stores the source and defers all drawing to a posted runnable so the container has its
     * measured size. The posted run rewrites the shared static dimensions, clears the chart and
     * then either draws bars, axis, ticks and legend in that order or shows the no-data state.
     */
    public void setData(final ChartsDataSource dataProvider) {
        this.dataProvider = dataProvider;
        chartContainer.post(new Runnable() {
            @Override
            public void run() {
                chartWidth = chartContainer.getWidth();
                // Leaves 70dp of the container height outside the bar area.
                chartHeight = chartContainer.getHeight() - UiUtils.dpToPx(70, context);
                // The width is 130dp on large tablets, 45dp when narrowScreen (UiUtils.isTablet)
                // is set, and 60dp otherwise.
                barWidth = UiUtils.dpToPx(UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext()) ? 130 : narrowScreen ? 45 : 60, AppContextHolder.getInstance().getContext());
                // Caps the bar at a fifth of the container width. For example, at 2.5 px per dp,
                // 60dp is 150 px; a 1000 px container allows 200 px, so 150 is kept.
                barWidth = Math.min(barWidth, chartContainer.getWidth() / 5);
                // Every earlier bar, label and axis view is removed, so repeated calls rebuild the
                // chart rather than stacking copies.
                chartContainer.removeAllViews();

                if (dataProvider.hasData()) {
                    chartContainer.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                    noDataText.setVisibility(View.GONE);
                    unitLabel = dataProvider.getUnit();
                    utilizationMap = dataProvider.getUtilization();

                    // valueScale must be computed before drawBars, because every segment height
                    // and offset divides by it.
                    Map<String, UtilizationElement> k = dataProvider.getChartValues();
                    valueScale = computeValueScale(k);
                    drawBars(k, utilizationMap);
                    drawXAxis();
                    drawGridTicks();
                    // Both legend columns are emptied before updateLegend adds its rows, so rows
                    // do not pile up.
                    legendLeft.removeAllViews();
                    legendRight.removeAllViews();
                    updateLegend(k);
                    setSelfConsumptionLabels(dataProvider.getSelfConsumptionPercent());
                    updateLegendVisibility();
                } else {
                    showNoData();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Schedules a re-run of setData when the container no longer matches the shared chart
        // dimensions. Because setData then stores the new size, later checks match and the chart
        // is not rebuilt again until the size changes.
        Log.d("EnergyBalanceView", widthMeasureSpec + "");
        narrowScreen = UiUtils.isTablet(context);
        if (chartContainer != null && dataProvider != null)
            chartContainer.post(new Runnable() {
                @Override
                public void run() {
                    // chartHeight is compared with the container height minus the same 70dp that
                    // setData subtracts.
                    if (chartWidth != chartContainer.getWidth() || chartHeight != chartContainer.getHeight() - UiUtils.dpToPx(70, context))
                        setData(dataProvider);
                }
            });
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


    }

    /**
     * Stores the provider, which bindViews later checks, and asks it for data. A null provider
     * requests nothing.
     */
    public void setEnergyBalanceProvider(DataProvider energyBalanceProvider) {
        this.energyBalanceProvider = energyBalanceProvider;
        if (energyBalanceProvider != null)
            energyBalanceProvider.requestChartData(new DataProvider.DataCallback() {
                @Override
                public void onError(String error) {
                    // Binds only if views are still unbound, so an error after a successful bind
                    // keeps the current views.
                    if (noDataText == null) {
                        EnergyBalanceView.this.bindViews(systemProduction);
                    }
                    // Posted so it runs after any redraw that bindViews posted.
                    chartContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            EnergyBalanceView.this.showNoData();
                        }
                    });
                }

                @Override
                public void onDataLoaded(ChartsDataSource dataSource) {
                    // Binding first posts redraw and setData then posts the data draw, so the two
                    // runnables run in that order.
                    EnergyBalanceView.this.bindViews(dataSource.isSystemProduction());
                    EnergyBalanceView.this.setData(dataSource);
                }
            });
    }

    /**
     * An inner class, so each receiver toggles the legend of the view that created it.
     */
    public class LegendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            toggleLegend();
        }
    }

}
