/*
 * Builds and drives one MPAndroidChart line chart card for the energy dashboard. setup creates the
 * chart only when the time period is 0. setCharts then stores the data, shows the chart and calls
 * populateChart, which turns each legend key's date series into a filled line data set or falls
 * back to an empty placeholder. Axis tops come from maxima gathered by computeMaxValues plus live
 * values passed to showHighValues. Taps and long-press drags go through handleTouchEvent to the
 * chart's highlightValue, whose callback reaches onValueSelected, which appends one-point data
 * sets after the real ones to mark the chosen x and removes them on the next selection.
 */
package app.dashboard.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.charts.views.BaseChartView;
import com.evnelio.common.charts.views.ScrollParent;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;
import com.evnelio.common.models.UtilizationElement;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.EnergyFormatter;
import com.evnelio.common.utils.UiUtils;

import app.chart.ChartEventListener;
import app.chart.MarkerLineChart;
import app.chart2.HighlightLineRenderer;
import app.chart4.EnergyDashboardMarker;
import app.chart4.EnergyMarkerView;
import app.dashboard.charts2.ChartsFragment;
import app.dashboard.charts3.TranslationManager;
import app.format.RoundedAxisLabelFormatter;
import app.format.TimeAxisFormatter;
import app.format.YAxisLabelFormatter;

import drawables.DrawableLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import compat.ContextColors;

import core.AppContextHolder;
import core.ColorIds;
import core.DimenRes;
import res.DrawableRes;
import core.FontRes;
import res.LayoutRes;

import app.fonts.FontLoader;

/**
 * Registers itself as the value-selected listener in both createChart and setupEmptyChart, so
 * every highlight comes back through onValueSelected, whether the user or this code made it.
 */
public class LineChartCard extends EnergyLegend implements OnChartValueSelectedListener {

    /**
     * Passed to showChart from setCharts. When true, a period-0 chart animates its x axis in over
     * 500 ms instead of just redrawing.
     */
    private boolean animate;
    /**
     * Chooses the left-axis formatter, the axis-maximum rule, the marker and the legend
     * percentages. It is compared against "battery", "production", "consumption", "combined" and
     * "energy_balance", and it must be set before createChart reads it.
     */
    private String chartType;
    /**
     * Same instance as lineChart once setup has run for time period 0. For other periods it stays
     * null, and getChart then returns null.
     */
    private MarkerLineChart mainChart;
    private ChartEventListener selectionListener;
    private LineData lineData;
    /**
     * Number of real series data sets in lineData. Any data set at an index at or above this is a
     * temporary one-point highlight set added by highlightDataSets.
     */
    private int dataSetCount;
    /**
     * Live values from showHighValues. They raise the production and consumption axis maximum
     * alongside the series maxima.
     */
    private float currentConsumption;
    private float currentProduction;
    private MarkerLineChart lineChart;
    private ScrollParent scrollParent;
    private final TimeZone timeZone;
    /**
     * True from a long press until ACTION_UP or ACTION_CANCEL. While set, each move event
     * re-highlights and the parent is kept from intercepting touches.
     */
    private boolean dragging = false;
    /**
     * Set while a pan runs outside drag mode, so a long press during a pan does not start
     * drag-highlighting. It is cleared when the gesture ends.
     */
    private boolean translating = false;
    private final BaseChartView.ChartCallback chartListener;
    /**
     * Lets onValueSelected skip the one callback raised by the chart highlight that
     * highlightDataSets makes itself.
     */
    private boolean ignoreNextSelection = false;
    /**
     * Integer x last highlighted by a touch, or -1 after a fresh touch outside drag mode. A repeat
     * at the same x returns early, so the haptic pulse does not fire again.
     */
    private int lastHighlightX = -1;
    /**
     * Largest series values from computeMaxValues. Each keeps its value until a later data set
     * that contains that series replaces it.
     */
    private float maxSystemProduction;
    private float maxSolarProduction;
    private float maxConsumption;
    private float maxSelfConsumption;
    private float maxExport = 0;
    /**
     * Cleared only when populateChart installs at least one real data set. While it is true,
     * highlightValue refuses every selection.
     */
    private boolean noData = true;
    /**
     * Used by handleTouchEvent to log one event for each touch it handles.
     */
    private FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

    //===============================================
    // Marker View
    //===============================================
    private EnergyMarkerView.ColorResolver markerColorProvider = new EnergyMarkerView.ColorResolver() {

        // Resolves a marker row's colour from the data set at the same index. The precision
        // argument plays no part.
        @Override
        public int getColor(int index, int numberOfPrecision) {
            return mainChart.getData().getDataSetByIndex(index).getColor();
        }
    };

    /**
     * Handed to the legend-style marker in populateChart. It overrides nothing.
     */
    private EnergyDashboardMarker.MarkerCallback markerCallback = new EnergyDashboardMarker.MarkerCallback() {

    };

    /**
     * Stores only the options. No chart exists until setup runs with time period 0.
     */
    public LineChartCard(View rootView, Context context, boolean showLegend, EnergySpanInfo span, boolean animate,
            TimeZone timeZone, BaseChartView.ChartCallback chartListener) {
        super(rootView, context, showLegend, span);
        this.animate = animate;
        this.timeZone = timeZone;
        this.chartListener = chartListener;
    }

    /**
     * Shows a flat placeholder with no entries, a fixed top of 50 and touch turned off. noData
     * stays true, so highlightValue rejects every selection.
     */
    private void setupEmptyChart() {
        noData = true;
        if (chartListener != null) {
            chartListener.onChartLoading();
        }
        lineChart.setHardwareAccelerationEnabled(false);

        // draws the no-data text over the empty chart
        lineChart.setRenderer(new LineChartRenderer(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()) {
            @Override
            public void drawData(Canvas canvas) {
                super.drawData(canvas);
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.parseColor("#999999"));
                textPaint.setTextSize(UiUtils.dpToPx(16, context));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(FontLoader.getFont(context, FontRes.primary));
                canvas.drawText(TranslationManager.getInstance().translate("API_Charts_No_Data"), lineChart.getWidth() / 2, lineChart.getHeight() / 3, textPaint);
            }

        });

        // Every interaction is switched off, so the placeholder cannot be panned, zoomed or
        // tapped.
        lineChart.setDragEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setHighlightPerDragEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setTouchEnabled(false);

        lineChart.getDescription().setText("");
        lineChart.setNoDataText("");
        lineChart.setOnChartValueSelectedListener(this);

        lineChart.setGridBackgroundColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.chartBackground));
        lineChart.setExtraOffsets(4, 24, 0, 0);
        lineChart.setClipToPadding(false);

        lineChart.setMarker(null);
        lineChart.setRenderer(null);
        lineChart.setHighlighter(null);

        lineChart.getLegend().setEnabled(false);

        // Resetting the bounds drops the fixed 0..96 x range from createChart, so the empty set
        // decides the range instead.
        XAxis xAxis = lineChart.getXAxis();
        xAxis.resetAxisMaximum();
        xAxis.resetAxisMinimum();
        xAxis.setValueFormatter(null);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.parseColor("#cccccc"));
        xAxis.setAxisLineWidth(2);
        xAxis.setYOffset(5);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        xAxis.setCenterAxisLabels(false);
        xAxis.setGranularity(1f);
        xAxis.setTextSize(isTablet() ? 13 : 10);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.resetAxisMaximum();
        leftAxis.resetAxisMinimum();
        // resetAxisMaximum first drops the top that updateAxisMaximum may have set. The fixed 50
        // then gives the grid lines a span, since the set below has no entries.
        leftAxis.setAxisMaximum(50f);
        leftAxis.setValueFormatter(null);
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#EEEEEE"));
        leftAxis.setGridLineWidth(0.5f);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setTextSize(isTablet() ? 13 : 10);

        // Replaces lineData, so later touch handling and showHighValues work on this placeholder.
        lineData = new LineData();
        ArrayList<Entry> values = new ArrayList<>();

        LineDataSet set1 = new LineDataSet(values, "");
        set1.setColor(Color.parseColor("#eeeeee"));
        set1.setLineWidth(1f);
        set1.setDrawCircles(false);
        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        set1.setFillColor(Color.parseColor("#eeeeee"));
        set1.setFillAlpha(255);
        set1.setDrawValues(false);
        set1.setCubicIntensity(0);
        set1.setDrawHighlightIndicators(false);
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setDrawVerticalHighlightIndicator(false);

        lineData.addDataSet(set1);

        // Data goes on mainChart, which is the same object as the lineChart configured above.
        mainChart.setData(lineData);
        mainChart.invalidate();
    }

    /**
     * Turns the data into line data sets, one per legend key with usable points, then installs
     * them with the axis range and the marker. When no set qualifies, it shows the empty
     * placeholder. A null argument only swaps the loading text for the no-data text and leaves the
     * chart as it was.
     */
    private void populateChart(DashboardCharts c) {
        Calendar end = Calendar.getInstance(timeZone);
        Calendar start = spanInfo.getPeriodStartDate();
        DateUtils2.daysBetween(start, end);

        if (c == null) {
            lineChart.setNoDataText(TranslationManager.getInstance().translate("API_NO_DATA"));
            lineChart.setNoDataTextTypeface(FontLoader.getFont(context, FontRes.primary));
        } else {
            computeMaxValues(c);
            int rowsNumber = 0;
            // Caps how many trailing points each set keeps: 97 for period 0 (matching the 0..96 x
            // axis), 7 for period 1, the days in the end date's month for period 2 (for example 30
            // for April), and 12 for period 3. Any other period leaves 0, and the loops below then
            // stop before adding anything, because entries.size() equals 0 at once.
            switch (spanInfo.getTimePeriod()) {
                case 0:
                    rowsNumber = 97;
                    break;
                case 1:
                    rowsNumber = 7;
                    break;
                case 2:
                    rowsNumber = spanInfo.getPeriodEndDate().getActualMaximum(Calendar.DAY_OF_MONTH);
                    break;
                case 3:
                    rowsNumber = 12;
                    break;
            }

            // Reset here and counted up for each kept set. highlightValue uses it to tell real
            // sets from appended highlight sets.
            dataSetCount = 0;
            if (c.getPowerEnergyIntervals() != null) {
                for (Map.Entry<String, PowerEnergyCategory> category : c.getPowerEnergyIntervals().entrySet()) {
                    if (category.getValue().getDateSeries() != null && category.getValue().getDateSeries().size() > 0) {
                        break;
                    }
                }
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

            // Legend keys fix the order of the data sets and of the legend entries.
            List<String> legendKeys = getLegendKeys(c, chartType, spanInfo.getTimePeriod());
            for (String key : legendKeys) {

                // By operator precedence this reads: the key has a non-empty series, or the key is
                // selfConsumption and forceSelfConsumption is set. The inner !key.equals test is
                // always false where it is reached. A forced selfConsumption may therefore have no
                // series at all, which the null check in the else branch allows for.
                if (c.getPowerEnergyIntervals().get(key) != null && c.getPowerEnergyIntervals().get(key).getDateSeries() != null && c.getPowerEnergyIntervals().get(key).getDateSeries().size() != 0 || key.equals("selfConsumption") && (!key
                        .equals("selfConsumption") || forceSelfConsumption)) {
                    ArrayList<Entry> entries = new ArrayList<Entry>();
                    boolean allZero = true;

                    // Storage is drawn as the part of self-consumption covered by discharge. Both
                    // series are read at the same index i, starting from the newest point, so
                    // selfConsumption must be present with at least as many points as
                    // storagePower.
                    if ("storagePower".equals(key)) {
                        for (int i = c.getPowerEnergyIntervals().get(key).getDateSeries().size() - 1; i >= 0; i--) {
                            DateSeries discharge = c.getPowerEnergyIntervals().get(key).getDateSeries().get(i);
                            DateSeries ss = c.getPowerEnergyIntervals().get("selfConsumption").getDateSeries().get(i);

                            // Stops once rowsNumber points are kept, so only the newest ones
                            // remain. Inserting at index 0 keeps them in time order.
                            if (entries.size() == rowsNumber) {
                                break;
                            }

                            // allZero turns false once any storage value is zero or negative,
                            // meaning the set has a discharge point to show.
                            if (allZero && discharge.getValue() <= 0) {
                                allZero = false;
                            }

                            // The entry is the discharge size, capped by self-consumption and
                            // floored at 0. Discharge -3 with self-consumption 2 gives 2, -1 with
                            // 2 gives 1, and a positive storage value gives 0.
                            float batterySS = 0.0f;
                            if (discharge.getValue() <= 0) {
                                batterySS = Math.abs(discharge.getValue());
                            }

                            if (batterySS < ss.getValue()) {
                                entries.add(0, new Entry(getIntervalIndex(discharge.getDate()), batterySS));
                            } else {
                                entries.add(0, new Entry(getIntervalIndex(discharge.getDate()), ss.getValue() > 0 ? ss.getValue() : 0));
                            }
                        }
                    } else {
                        if (c.getPowerEnergyIntervals().get(key) != null) {
                            for (int i = c.getPowerEnergyIntervals().get(key).getDateSeries().size() - 1; i >= 0; i--) {

                                DateSeries series = c.getPowerEnergyIntervals().get(key).getDateSeries().get(i);
                                if (entries.size() == rowsNumber) {
                                    break;
                                }

                                // Any non-negative value marks the set as worth drawing. Negative
                                // values are dropped below and do not count toward rowsNumber.
                                if (allZero && series.getValue() >= 0) {
                                    allZero = false;
                                }

                                if (!(series.getValue() < 0)) {
                                    // Negative values never get an entry, so that x is missing
                                    // from the line. highlightValue later rejects selections
                                    // there.
                                    entries.add(0, new Entry(getIntervalIndex(series.getDate()), series.getValue() > 0 ? series.getValue() : 0));
                                }
                            }
                        }
                    }

                    // A forced selfConsumption set is kept even when it is empty or has only
                    // negative values.
                    if ((key.equals("selfConsumption") && forceSelfConsumption) || (entries.size() > 0 && !allZero)) {
                        dataSetCount++;
                        LineDataSet set1 = new LineDataSet(entries, key);
                        set1.setLineWidth(1f);
                        set1.setDrawCircles(false);
                        set1.setDrawCircleHole(false);

                        set1.setDrawFilled(true);
                        set1.setFillDrawable(getLegendIcon(key));
                        set1.setFillAlpha(0);

                        set1.setColor(getLegendTextColor(key));
                        set1.setDrawValues(false);
                        set1.setCubicIntensity(0.08f);

                        // Disable highlight lines for self-consumption and export
                        final boolean excludeForHighlight = "selfConsumption".equals(key) || "export".equals(key);
                        set1.setDrawHighlightIndicators(!excludeForHighlight);
                        set1.setDrawHorizontalHighlightIndicator(false);
                        set1.setDrawVerticalHighlightIndicator(false);

                        // The label must equal the legend key, because highlight code finds sets
                        // by label and reads raw values with it as the map key.
                        set1.setLabel(key);
                        dataSets.add(set1);
                    }
                }
            }

            // A legend entry is added for every key, including keys whose set was dropped above.
            for (int j = 0; j < legendKeys.size(); j++) {
                addLegendItem(EnergyLegend.getLegendColor(legendKeys.get(j)), legendKeys.get(j));
            }

            // Nothing qualified, so the placeholder replaces the chart data and noData stays true.
            if (dataSets.size() == 0) {
                setupEmptyChart();
            } else {
                noData = false;
                if (chartListener != null) {
                    chartListener.onChartLoaded();
                }
                lineData = new LineData(dataSets);
                mainChart.setData(lineData);

                // Runs after setData and after noData is cleared, so the production and
                // consumption branches see data and also set the unit label.
                updateAxisMaximum();

                // With the legend, the dashboard marker is used. Otherwise the compact marker is
                // used, taking row colours from markerColorProvider and told whether several sets
                // are shown.
                if (showLegend) {
                    final EnergyDashboardMarker energyDashboardMarker = new EnergyDashboardMarker(context, LayoutRes.dashboardMarker, spanInfo, null, chartType,
                            charts);
                    energyDashboardMarker.setCallback(markerCallback);
                    energyDashboardMarker.setViewPortHandler(mainChart.getViewPortHandler());
                    mainChart.setMarker(energyDashboardMarker);
                } else {
                    final EnergyMarkerView energyMarkerView = new EnergyMarkerView(context, LayoutRes.energyMarker, spanInfo, null, markerColorProvider,
                            chartType, dataSets.size() > 1);
                    energyMarkerView.setViewPortHandler(mainChart.getViewPortHandler());
                    // A negative half-width x offset centres the marker on the touched x.
                    energyMarkerView.setOffset(-energyMarkerView.getWidth() / 2, 0);
                    mainChart.setMarker(energyMarkerView);
                }
            }
        }
    }

    /**
     * Sets the left-axis top from chartType. For a consumption chart with the legend, only
     * consumption values count: maxConsumption 8, maxSelfConsumption 5 and currentConsumption 6
     * give 8, and the top becomes 8 * 1.1 = 8.8. Without the legend, both halves run, so
     * production maxima, export and currentProduction join in.
     */
    private void updateAxisMaximum() {
        if ("battery".equals(chartType)) {
            if (mainChart != null && spanInfo != null) {
                ((YAxisLabelFormatter) mainChart.getAxisLeft().getValueFormatter()).setZeroLabel("%");
                // A top of 110 leaves headroom above a full 100 % battery.
                mainChart.getAxisLeft().setAxisMaximum(110);
            }
        } else if ("production".equals(chartType) || "consumption".equals(chartType)) {
            if (mainChart.getLineData() != null) {
                float axisMaximum =
                        showLegend && !"consumption".equals(chartType) ? 0 : Math.max(Math.max(Math.max(0, currentConsumption), maxConsumption),
                                maxSelfConsumption);
                axisMaximum = showLegend && !"production".equals(chartType) ? axisMaximum : Math.max(
                        Math.max(Math.max(Math.max(axisMaximum, currentProduction), maxSystemProduction), maxSolarProduction), maxExport);
                // When every input is 0, the top falls back to 100/22, which the 1.1 factor below
                // turns into about 5.
                axisMaximum = axisMaximum != 0 ? axisMaximum : 100f / 22f;
                mainChart.getAxisLeft().setAxisMaximum(axisMaximum * 1.1f);
                // The unit symbol depends on the new axis top and on whether the period is 0. It
                // is passed to the formatter's setZeroLabel.
                if (!noData && mainChart != null && spanInfo != null) {
                    String unit =
                            EnergyFormatter.getUnitSymbol(mainChart.getAxisLeft().getAxisMaximum(), spanInfo.getTimePeriod() == 0 ? true : false);
                    ((RoundedAxisLabelFormatter) mainChart.getAxisLeft().getValueFormatter()).setZeroLabel(unit);
                }
            }
        } else if ("combined".equals(chartType)) {
            // Combined charts use only the four series maxima: no export and no live values.
            float axisMaximum =
                    Math.max(Math.max(Math.max(Math.max(0, maxSystemProduction), maxSolarProduction), maxConsumption), maxSelfConsumption);
            axisMaximum = axisMaximum != 0 ? axisMaximum : 100f / 22f;
            mainChart.getAxisLeft().setAxisMaximum(axisMaximum * 1.1f);
            if (!noData && mainChart != null && spanInfo != null) {
                String unit =
                        EnergyFormatter.getUnitSymbol(mainChart.getAxisLeft().getAxisMaximum(), spanInfo.getTimePeriod() == 0 ? true : false);
                ((RoundedAxisLabelFormatter) mainChart.getAxisLeft().getValueFormatter()).setZeroLabel(unit);
            }
        }
    }

    /**
     * Builds a one-point data set at x = position, copying the source's label and colours and
     * drawn as a circle of radius 6 with a 4.5 hole, so it marks the selected point. The y comes
     * from the entry that getEntryForXValue finds, which may be the nearest x rather than an exact
     * match. No entry gives 0.
     */
    private LineDataSet copyEntryDataSet(ILineDataSet dataSet, int position) {
        ArrayList<Entry> newEntries = new ArrayList<Entry>();
        Entry curEntry = null;
        if (dataSet.getEntryForXValue((float) position, 0) == null) {
            curEntry = new Entry((float) position, 0f);
        } else {
            curEntry = new Entry((float) position, dataSet.getEntryForXValue((float) position, 0).getY());
        }
        // Integer.MIN_VALUE is treated as a no-value marker and drawn at 0 rather than far below
        // the axis.
        if (curEntry.getY() == (float) Integer.MIN_VALUE) {
            curEntry.setY(0f);
        }
        newEntries.add(curEntry);
        LineDataSet set = new LineDataSet(newEntries, dataSet.getLabel());

        set.setColors(dataSet.getColors());
        set.setCircleRadius(dataSet.getCircleRadius());
        set.setDrawCircles(dataSet.isDrawCirclesEnabled());
        set.setHighLightColor(dataSet.getHighLightColor());
        set.setDrawValues(false);
        // Overrides the radius copied from the source a few lines up, so every copy gets the same
        // dot size.
        set.setCircleRadius(6f);
        set.setCircleHoleRadius(4.5f);
        set.setLineWidth(UiUtils.dpToPx(1, AppContextHolder.getInstance().getContext()));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawCircles(true);
        return set;
    }

    /**
     * Creates the chart, stores it in lineChart and returns it for mainChart, inserts it into
     * parent and wires up touch handling. chartType must already be set, since it picks the
     * left-axis formatter that updateAxisMaximum and setCharts later cast to.
     */
    private MarkerLineChart createChart(LinearLayout parent, View.OnClickListener addFigure) {
        lineChart = new MarkerLineChart(context);
        lineChart.setHardwareAccelerationEnabled(false);
        // enable scaling and dragging
        lineChart.setDragEnabled(showLegend);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(showLegend);
        lineChart.setPinchZoom(showLegend);
        lineChart.setDoubleTapToZoomEnabled(showLegend);
        // Library tap and drag highlighting is off. All highlighting goes through handleTouchEvent
        // from the gesture and touch listeners below.
        lineChart.setHighlightPerDragEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setTouchEnabled(true);

        lineChart.getDescription().setText("");
        lineChart.setNoDataText(TranslationManager.getInstance().translate("API_Loading")); // default
        lineChart.setNoDataTextColor(context.getResources().getColor(ColorIds.noDataText));
        lineChart.setNoDataTextTypeface(FontLoader.getFont(context, FontRes.primary));
        lineChart.setOnChartValueSelectedListener(this);

        lineChart.setGridBackgroundColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.chartBackground));
        lineChart.setExtraOffsets(4, 24, 0, 4);
        lineChart.setClipToPadding(false);

        lineChart.getLegend().setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#667799"));
        xAxis.setTypeface(FontLoader.getFont(context, FontRes.primary));
        xAxis.setAxisLineColor(Color.parseColor("#142C68"));
        xAxis.setAxisLineWidth(2);
        xAxis.setGridColor(ContextColors.getColor(context, ColorIds.xAxisGrid));
        xAxis.setGridLineWidth(0f);
        xAxis.setYOffset(5);
        xAxis.setDrawGridLines(false);
        xAxis.setCenterAxisLabels(false);
        xAxis.setGranularity(1f);
        // The fixed x range 0..96 gives 97 slots, one for each kept point of a period-0 series.
        // Without the legend, every slot may get a label.
        xAxis.setLabelCount(showLegend ? 4 : 97);
        xAxis.setAxisMaximum(96);
        xAxis.setAxisMinimum(0);
        // Labels are derived from the period and the period start time, so x indices become times
        // of day.
        xAxis.setValueFormatter(new TimeAxisFormatter(spanInfo.getTimePeriod(), spanInfo.getPeriodStartDate().getTimeInMillis(), null, showLegend));
        xAxis.setTextSize(isTablet() ? 13 : 10);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = lineChart.getAxisLeft();
        // A minimum of 0 matches the data, since populateChart never adds negative entries.
        leftAxis.setAxisMinimum(0);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(30f);
        leftAxis.setTextColor(Color.parseColor("#667799"));
        leftAxis.setTypeface(FontLoader.getFont(context, FontRes.primary));
        leftAxis.setAxisLineColor(ContextColors.getColor(context, ColorIds.yAxisLine));
        leftAxis.setAxisLineWidth(2);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#EEEEEE"));
        leftAxis.setGridLineWidth(0.5f);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setCenterAxisLabels(true);
        leftAxis.setGridLineWidth(1f);
        leftAxis.setLabelCount(5);
        // Battery charts get YAxisLabelFormatter and all others RoundedAxisLabelFormatter. The
        // casts in updateAxisMaximum rely on this pairing.
        leftAxis.setValueFormatter("battery".equals(chartType) ? new YAxisLabelFormatter() : new RoundedAxisLabelFormatter());
        leftAxis.setTextSize(isTablet() ? 13 : 10);
        leftAxis.setDrawTopYLabelEntry(true);

        // On large tablets a legend chart fills its parent and the parent's height is set to
        // match. Otherwise the chart takes a fixed CHART_HEIGHT dp and the parent wraps it.
        if (isTablet()) {
            LinearLayout.LayoutParams chartParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    showLegend ? ViewGroup.LayoutParams.MATCH_PARENT : (int) UiUtils.dpToPx(ChartsFragment.CHART_HEIGHT,
                            AppContextHolder.getInstance().getContext()), 0f);
            ViewGroup.LayoutParams parentParam = parent.getLayoutParams();
            parentParam.height = showLegend ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            parent.requestLayout();
            parent.setVisibility(View.VISIBLE);
            // Index 1 places the chart after the parent's first child, so the parent must already
            // hold at least one view.
            parent.addView(lineChart, 1, chartParam);
        } else {
            // On phones a legend chart gets height 0 with weight 1 to fill the space left in the
            // parent. Without the legend it takes a fixed CHART_HEIGHT dp.
            LinearLayout.LayoutParams chartParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    showLegend ? 0 : (int) UiUtils.dpToPx(ChartsFragment.CHART_HEIGHT,
                            AppContextHolder.getInstance().getContext()),
                    showLegend ? 1 : 0f);
            parent.setVisibility(View.VISIBLE);
            parent.addView(lineChart, 1, chartParam);
        }

        lineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // The end of any gesture lets a later long press start drag mode again.
                translating = false;
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
                // A long press during a pan is ignored, so panning a zoomed chart does not turn
                // into highlighting.
                if (!translating) {
                    dragging = true;
                    // The parent stops intercepting, so the following move events reach onTouch
                    // and keep highlighting.
                    lineChart.getParent().requestDisallowInterceptTouchEvent(dragging);
                    handleTouchEvent(me);
                }
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                handleTouchEvent(me);
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // Only a pan outside drag mode counts as translating. A drag's own movement must
                // not block the drag.
                if (!dragging) {
                    translating = true;
                }
            }
        });

        lineChart.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside drag mode, the last x is forgotten so the next tap always highlights.
                // The parent is kept out only while getScaleX() is above 1, so an unzoomed chart
                // still lets the parent scroll.
                if (!dragging) {
                    lastHighlightX = -1;
                    v.getParent().requestDisallowInterceptTouchEvent(lineChart.getScaleX() > 1.0 ? true : false);
                } else {
                    // Drag mode lasts until the finger lifts or the gesture is cancelled. Each
                    // move event in between re-runs handleTouchEvent.
                    dragging = event.getAction() == MotionEvent.ACTION_CANCEL ? false : event.getAction() == MotionEvent.ACTION_UP ? false : true;
                    v.getParent().requestDisallowInterceptTouchEvent(dragging);
                    if (dragging) {
                        return handleTouchEvent(event);
                    } else if (scrollParent != null) {
                        scrollParent.requestDisallowInterceptTouchEvent(dragging);
                    }
                }
                // Returning false outside drag mode leaves the event to the chart's own pan and
                // zoom handling.
                return dragging;
            }
        });

        return lineChart;
    }

    /**
     * Reads the raw value for key at series index position. It returns null when the data, key,
     * series, index or value is missing. Negative values are returned unchanged, and callers treat
     * them as no point.
     */
    private Float getValueAt(String key, int position) {
        if (charts != null && charts.getPowerEnergyIntervals().containsKey(key) && charts.getPowerEnergyIntervals().get(key).getDateSeries() != null
                && position >= 0 && position < charts.getPowerEnergyIntervals().get(key).getDateSeries().size()
                && charts.getPowerEnergyIntervals().get(key).getDateSeries().get(position) != null
                && charts.getPowerEnergyIntervals().get(key).getDateSeries().get(position).getValue() != null) {
            return charts.getPowerEnergyIntervals().get(key).getDateSeries().get(position).getValue();
        }
        return null;
    }

    /**
     * Converts a touch to an x, picks a data set and calls the chart's highlightValue with the
     * listener callback on, which leads back to onValueSelected. It returns true when a new x was
     * highlighted and otherwise the current dragging state, which is also onTouch's result during
     * a drag.
     */
    private boolean handleTouchEvent(MotionEvent event) {
        Bundle params = new Bundle();
        params.putString("action", "Line chart");
        // Capitalises chartType for the event label, so "combined" becomes "Combined".
        String label = chartType.substring(0, 1).toUpperCase() + chartType.substring(1).toLowerCase();
        params.putString("label", label);
        analytics.logEvent(dragging ? "Charts_Drag_Entry" : "Charts_Tap_Entry", params);

        if ("combined".equals(chartType) && showLegend) {
            MPPointD values = lineChart.getValuesByTouchPoint(event.getX(), event.getY(), lineData.getDataSetByIndex(0).getAxisDependency());
            // The x is clamped into the data's x range, so a touch left or right of the line still
            // selects the first or last point.
            values.x = Math.min(Math.max(values.x, ((LineData) lineChart.getData()).getXMin()), ((LineData) lineChart.getData()).getXMax());

            // Same integer x as last time: no new highlight and no repeated haptic pulse while
            // dragging within one slot.
            if ((int) values.x == lastHighlightX) {
                return dragging;
            }

            // The first legend key with a non-negative value at that x and a matching data set is
            // chosen. If the first key has -1 there and the second has 3.2, the second key's set
            // is highlighted.
            int selectedDataSet = -1;
            List<String> legendKeys = getLegendKeys(charts, chartType, spanInfo.getTimePeriod());
            for (int i = 0; i < legendKeys.size(); i++) {
                Float value = getValueAt(legendKeys.get(i), (int) values.x);
                int index = ((LineData) lineChart.getData()).getIndexOfDataSet(((LineData) lineChart.getData()).getDataSetByLabel(legendKeys.get(i), false));
                if (value != null && value >= 0 && index >= 0) {
                    selectedDataSet = index;
                    break;
                }
            }
            // No key has a point at this x, so nothing is highlighted and lastHighlightX stays as
            // it was.
            if (selectedDataSet == -1) {
                return dragging;
            }

            lineChart.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            lastHighlightX = (int) values.x;
            lineChart.highlightValue((int) values.x, selectedDataSet, true);
            return true;
        } else {
            MPPointD values = lineChart.getValuesByTouchPoint(event.getX(), event.getY(), lineData.getDataSetByIndex(0).getAxisDependency());
            // The x is capped at the first set's last x and truncated, so 40.7 becomes 40. The
            // next line snaps it to the nearest entry of that set.
            values.x = (int) Math.min(values.x, ((LineData) lineChart.getData()).getDataSetByIndex(0).getXMax());

            Entry e = ((ILineDataSet) ((LineData) lineChart.getData()).getDataSetByIndex(0)).getEntryForXValue((float) values.x, (float) values.y);
            if (e.getX() == lastHighlightX) {
                return dragging;
            }

            lineChart.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            lastHighlightX = (int) e.getX();
            // Non-combined charts always highlight on data set 0.
            lineChart.highlightValue((int) e.getX(), 0, true);
            return true;
        }
    }

    public boolean isTablet() {
        return UiUtils.isLargeTablet(context);
    }

    /**
     * Reports the drag-highlight flag, not the chart's zoom level.
     */
    public boolean isZoomed() {
        return dragging;
    }

    /**
     * Checks a selection and, when it passes, draws the highlight dots through highlightDataSets.
     * It returns false when there is no data, no matching set, no entry exactly at e's x, or when
     * the x lies past the data's end.
     */
    public boolean highlightValue(Entry e, Highlight h) {
        if (noData) {
            return false;
        }

        if (mainChart.getData() == null) {
            return false;
        }

        // Drops the highlight sets from the previous selection so only the dataSetCount real sets
        // remain. With 3 real sets and 5 in total, indices 4 and then 3 are removed, top down, so
        // indices stay valid.
        if (((LineData) mainChart.getData()).getDataSetCount() > dataSetCount) {
            for (int i = ((LineData) mainChart.getData()).getDataSetCount() - 1; i > dataSetCount - 1; i--) {
                ((LineData) mainChart.getData()).removeDataSet(i);
            }
        }

        int selectedDataSet = 0;
        // Combined legend charts choose the set the same way handleTouchEvent does. All other
        // charts use set 0.
        if (showLegend && "combined".equals(chartType)) {
            selectedDataSet = -1;
            List<String> legendKeys = getLegendKeys(charts, chartType, spanInfo.getTimePeriod());
            for (int i = 0; i < legendKeys.size(); i++) {
                Float value = getValueAt(legendKeys.get(i), (int) e.getX());
                int index = ((LineData) mainChart.getData()).getIndexOfDataSet(((LineData) mainChart.getData()).getDataSetByLabel(legendKeys.get(i), false));
                if (value != null && value >= 0 && index >= 0) {
                    selectedDataSet = index;
                    break;
                }
            }
            if (selectedDataSet == -1) {
                return false;
            }
        }

        // The nearest entry must sit exactly at e's x. Where a negative value left a gap, for
        // example, the selection is rejected.
        if (((ILineDataSet) ((LineData) mainChart.getData()).getDataSetByIndex(selectedDataSet)).getEntryForXValue(e.getX(), 0).getX() != e.getX()) {
            return false;
        }

        float maxX = mainChart.getLineData().getXMax();
        // Past the last x, the last point is highlighted instead. That call raises its own
        // selection, and this one returns false.
        if (h.getX() > maxX) {
            mainChart.highlightValue(maxX, selectedDataSet, true);
            return false;
        }

        // The highlight is rebuilt against the chosen set, since h may name another set's index.
        Highlight newHigh = new Highlight(h.getX(), h.getY(), selectedDataSet);
        if (((LineData) mainChart.getData()).getDataSetByIndex(newHigh.getDataSetIndex()) == null) {
            return false;
        }

        highlightDataSets(e, newHigh);
        return true;
    }

    /**
     * Appends one-point copies of the real sets at e's x so dots, and on one copy a vertical line,
     * show the selection. highlightValue must have removed the previous copies first, so the first
     * copy added lands at index dataSetCount.
     */
    private void highlightDataSets(Entry e, Highlight h) {
        // The chart highlightValue calls below raise onValueSelected once more. This flag makes
        // that callback be skipped instead of running the highlighting again.
        ignoreNextSelection = true;
        if (showLegend) {
            if ("combined".equals(chartType)) {
                boolean highlighted = false;
                List<String> legendKeys = getLegendKeys(charts, chartType, spanInfo.getTimePeriod());

                // Each real set with a non-negative value at x gets a dot. Only the first such dot
                // also carries the vertical line, and it is highlighted at dataSetCount, its index
                // as the first set appended.
                for (int i = 0; i < dataSetCount; i++) {
                    Float value = getValueAt(((LineData) mainChart.getData()).getDataSetByIndex(i).getLabel(), (int) e.getX());
                    if (value == null || value < 0) {
                        continue;
                    }

                    LineDataSet dataSet = copyEntryDataSet(((LineData) mainChart.getData()).getDataSetByIndex(i), (int) e.getX());
                    dataSet.setCircleColor(((LineData) mainChart.getData()).getDataSetByIndex(i).getColor());
                    if (!highlighted) {
                        dataSet.setHighlightEnabled(true);
                        dataSet.setDrawHorizontalHighlightIndicator(false);
                        dataSet.setDrawVerticalHighlightIndicator(true);
                        dataSet.setHighLightColor(0xff667799);
                        dataSet.setHighlightLineWidth(1);
                        mainChart.getLineData().addDataSet(dataSet);
                        mainChart.highlightValue(h.getX(), dataSetCount);
                        highlighted = true;
                    } else {
                        mainChart.getLineData().addDataSet(dataSet);
                    }
                }
            } else {
                // Non-combined legend charts always give set 0 the vertical line. The other sets
                // only get dots.
                if (dataSetCount > 0) {
                    LineDataSet dataSet1 = copyEntryDataSet(((LineData) mainChart.getData()).getDataSetByIndex(0), (int) e.getX());
                    dataSet1.setCircleColor(((LineData) mainChart.getData()).getDataSetByIndex(0).getColor());
                    dataSet1.setHighlightEnabled(true);
                    dataSet1.setDrawHorizontalHighlightIndicator(false);
                    dataSet1.setDrawVerticalHighlightIndicator(true);
                    dataSet1.setHighLightColor(0xff667799);
                    dataSet1.setHighlightLineWidth(1);
                    mainChart.getLineData().addDataSet(dataSet1);
                    mainChart.highlightValue(h.getX(), h.getY(), dataSetCount);
                }

                if (dataSetCount > 1) {
                    for (int i = 1; i < dataSetCount; i++) {
                        LineDataSet dataSet = copyEntryDataSet(((LineData) mainChart.getData()).getDataSetByIndex(i), (int) e.getX());
                        dataSet.setCircleColor(((LineData) mainChart.getData()).getDataSetByIndex(i).getColor());
                        mainChart.getLineData().addDataSet(dataSet);
                    }
                }
            }
            // notifyDataSetChanged recomputes the data bounds after sets were added, before the
            // redraw.
            mainChart.notifyDataSetChanged();
            mainChart.invalidate();
        } else {
            // Without the legend, only set 0 gets a dot and a line. The highlight follows the
            // refresh so it targets the copy appended here.
            LineDataSet dataSet = copyEntryDataSet(((LineData) mainChart.getData()).getDataSetByIndex(0), (int) e.getX());
            if (dataSet == null) {
                return;
            } else {
                dataSet.setDrawValues(false);
                dataSet.setCircleColor(((LineData) mainChart.getData()).getDataSetByIndex(0).getColor());
                dataSet.setCircleRadius(6f);
                dataSet.setCircleHoleRadius(4.5f);
                dataSet.setLineWidth(UiUtils.dpToPx(1, AppContextHolder.getInstance().getContext()));
                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSet.setDrawCircles(true);
                dataSet.setDrawHorizontalHighlightIndicator(false);
                dataSet.setDrawVerticalHighlightIndicator(true);
                dataSet.setHighlightLineWidth(1);
                dataSet.setHighlightEnabled(true);
                dataSet.setHighLightColor(0xff667799);
                mainChart.getLineData().addDataSet(dataSet);
            }
            mainChart.notifyDataSetChanged();
            mainChart.invalidate();
            mainChart.highlightValue(h.getX(), h.getY(), dataSetCount);
        }
    }

    /**
     * Adds one legend TextView for key legend to legendFlow: a tinted dot drawn as an ImageSpan,
     * then the translated label, and for some keys a utilization percentage. It does nothing
     * without a context.
     */
    private void addLegendItem(int color, String legend) {
        if (context == null) {
            return;
        }
        TextView textView = new TextView(context);
        textView.setTypeface(FontLoader.getFont(context, isTablet() ? FontRes.secondary : FontRes.primary));
        textView.setTypeface(textView.getTypeface(), isTablet() ? Typeface.NORMAL : Typeface.BOLD);
        // The view is tagged with the raw key, while the shown text is the translated label.
        textView.setTag(legend);

        String label = EnergyLegend.getLegendLabel(legend);

        // -1 means no percentage. A label gets one only when the needed utilization values exist.
        int utilizationPercentage = -1;
        if ("consumption".equals(chartType) && "selfConsumption".equals(legend) && charts.getUtilizationElementMap() != null) {
            if (charts.getUtilizationElementMap().get("selfConsumptionForConsumption") != null
                    && charts.getUtilizationElementMap().get("selfConsumptionForConsumption").getPercentage() != null) {
                // A fraction of 0.634 gives round(63.4) = 63 and a label ending in " (63%)".
                utilizationPercentage = Math.round(charts.getUtilizationElementMap().get("selfConsumptionForConsumption").getPercentage() * 100f);
            }
            if (utilizationPercentage >= 0) {
                label = label + " (" + utilizationPercentage + "%)";
            }
        } else if ("consumption".equals(chartType) && "storagePower".equals(legend) && charts.getUtilizationElementMap() != null) {
            if (charts.getUtilizationElementMap().get("batterySelfConsumption") != null
                    && charts.getUtilizationElementMap().get("batterySelfConsumption").getPercentage() != null
                    && charts.getUtilizationElementMap().get("selfConsumptionForConsumption") != null
                    && charts.getUtilizationElementMap().get("selfConsumptionForConsumption").getPercentage() != null) {
                // The battery share of consumption is the product of two fractions: 0.5 and 0.6
                // give round(30.0) = 30.
                utilizationPercentage = Math.round(charts.getUtilizationElementMap().get("batterySelfConsumption").getPercentage() * charts
                        .getUtilizationElementMap().get("selfConsumptionForConsumption").getPercentage() * 100f);
            }
            if (utilizationPercentage >= 0) {
                label = label + " (" + utilizationPercentage + "%)";
            }
        } else if ("production".equals(chartType) && "export".equals(legend) && charts.getUtilizationElementMap() != null) {
            if (charts.getUtilizationElementMap().get("export") != null && charts.getUtilizationElementMap().get("export").getPercentage() != null) {
                // Export's share comes straight from its own utilization fraction, for example
                // 0.25 gives 25.
                utilizationPercentage = Math.round(charts.getUtilizationElementMap().get("export").getPercentage() * 100f);
            }
            if (utilizationPercentage >= 0) {
                label = label + " (" + utilizationPercentage + "%)";
            }
        }

        textView.setText(label);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(DimenRes.legendTextSize));
        textView.setPadding(0, isTablet() ? (int) UiUtils.dpToPx(5, AppContextHolder.getInstance().getContext()) : 0, (int) UiUtils.dpToPx(20, AppContextHolder.getInstance().getContext()), 0);
        textView.setCompoundDrawablePadding((int) UiUtils.dpToPx(4, context));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Drawable d = DrawableLoader.getDrawable(context, isTablet() ? DrawableRes.legendDotTablet : DrawableRes.legendDot);
        if (d != null) {
            Drawable drawable = DrawableCompat.wrap(d);
            drawable.setTint(color);

            int w = (int) UiUtils.dpToPx(isTablet() ? 9 : 12, context);
            drawable.setBounds(0, 0, w, w);

            // Two leading spaces are added, and the ImageSpan replaces the first one with the dot,
            // leaving one space as a gap.
            label = "  " + label;
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            SpannableString spannableString = new SpannableString(label);
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }

        // For energy_balance charts, the consumption and production title entries are left out,
        // and trim strips the spaces added for the dot. Every other chart type adds all entries.
        if (!"energy_balance".equals(chartType) || !label.trim().equals(TranslationManager.getInstance().translate("API_Dashboard_Consumption_Title")) && !label.trim().equals(TranslationManager.getInstance().translate("API_Dashboard_Production_Title"))) {
            legendFlow.addView(textView, params);
        }
        legendFlow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Resets any zoom or pan so the whole range shows again.
     */
    public void pause() {
        if (lineChart != null) {
            lineChart.fitScreen();
        }
    }

    /**
     * Stores the live values for updateAxisMaximum. Only when the renderer is a
     * HighlightLineRenderer does it mark the value for the chart type with title and rebuild the
     * axis at once. Otherwise the values take effect on the next axis update.
     */
    public void showHighValues(float consumption, float production, String title) {
        currentConsumption = consumption;
        currentProduction = production;

        if (mainChart != null && mainChart.getRenderer() != null && mainChart.getRenderer() instanceof HighlightLineRenderer) {
            if ("consumption".equals(chartType)) {
                ((HighlightLineRenderer) mainChart.getRenderer()).setHighlight(consumption, title);
            } else if ("production".equals(chartType)) {
                ((HighlightLineRenderer) mainChart.getRenderer()).setHighlight(production, title);
            }
            updateAxisMaximum();
            // Setting the same lineData again makes the chart recompute its ranges against the new
            // axis top before the redraw.
            mainChart.setData(lineData);
            mainChart.invalidate();
        }
    }

    /**
     * Switches the view switcher to child 1. Only for period 0 does it then animate the x axis
     * over 500 ms or simply redraw.
     */
    public void showChart(boolean animate) {
        if (viewSwitcher.getDisplayedChild() != 1) {
            viewSwitcher.setDisplayedChild(1);
        }
        if (spanInfo.getTimePeriod() == 0) {
            if (animate) {
                mainChart.animateX(500);
            } else {
                mainChart.invalidate();
            }
        }
    }

    /**
     * Stores the data and, for period 0, sets the unit text, shows the chart and populates it.
     * Other periods hide the chart. mainChart must exist here, so setup has to run first with
     * period 0.
     */
    public void setCharts(DashboardCharts charts) {
        this.charts = charts;

        if (spanInfo.getTimePeriod() == 0) {
            // The unit is taken from the axis top as it stands before populateChart runs. Battery
            // always uses "%".
            String unit = "battery".equals(chartType) ? "%" : EnergyFormatter.getUnitSymbol(mainChart.getAxisLeft().getAxisMaximum(),
                    spanInfo.getTimePeriod() == 0);
            if (lineChart != null) {
                lineChart.setVisibility(View.VISIBLE);
                if (lineChart.getAxisLeft() != null && lineChart.getAxisLeft().getValueFormatter() != null && lineChart.getAxisLeft()
                        .getValueFormatter() instanceof YAxisLabelFormatter) {
                    ((YAxisLabelFormatter) lineChart.getAxisLeft().getValueFormatter()).setZeroLabel(unit);
                }
            }
            label.setText(unit);
            showChart(animate);
            // populateChart also calls updateAxisMaximum, which may replace the zero label set
            // above with a unit for the new axis top.
            populateChart(charts);
        } else {
            if (lineChart != null) {
                lineChart.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives every chart selection. A selection that passes highlightValue goes to
     * selectionListener with the chart type, and a rejected one is reported as nothing selected.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The callback raised by highlightDataSets' own highlight is swallowed once and the flag
        // reset.
        if (ignoreNextSelection) {
            ignoreNextSelection = false;
            return;
        }

        if (highlightValue(e, h)) {
            if (selectionListener != null) {
                selectionListener.onValueSelected(e, h, chartType);
            }
        } else {
            if (selectionListener != null) {
                selectionListener.onNothingSelected(chartType);
            }
        }
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Returns null unless setup ran with time period 0.
     */
    public MarkerLineChart getChart() {
        return mainChart;
    }

    /**
     * Must be called before setCharts. It stores the chart type, listener and self-consumption
     * flag, and builds the chart only for period 0, placing it in legendContainer.
     */
    public void setup(View.OnClickListener addFigure, ChartEventListener selectionListener2, String chartType, boolean forceSelfConsumption) {
        this.chartType = chartType;
        this.selectionListener = selectionListener2;
        this.forceSelfConsumption = forceSelfConsumption;
        if (spanInfo.getTimePeriod() == 0) {
            mainChart = createChart(legendContainer, addFigure);
        }
    }

    /**
     * Records the largest value in each of the five series. A key that is absent or empty leaves
     * the old maximum in place, so values from earlier data can carry over.
     */
    private void computeMaxValues(DashboardCharts charts) {
        Comparator<DateSeries> seriesComparator = new Comparator<DateSeries>() {
            @Override
            public int compare(DateSeries lhs, DateSeries rhs) {
                // Float.compare orders by numeric value, so a series of 2.0, 7.5 and 3.1 gives
                // 7.5.
                return Float.compare(lhs.getValue(), rhs.getValue());
            }
        };

        if (charts.getPowerEnergyIntervals().containsKey("consumption") && charts.getPowerEnergyIntervals().get("consumption").getDateSeries() != null
                && !charts.getPowerEnergyIntervals().get("consumption").getDateSeries().isEmpty()) {
            maxConsumption = Collections.max(charts.getPowerEnergyIntervals().get("consumption").getDateSeries(), seriesComparator).getValue();
        }

        if (charts.getPowerEnergyIntervals().containsKey("selfConsumption") && charts.getPowerEnergyIntervals().get("selfConsumption").getDateSeries() != null
                && !charts.getPowerEnergyIntervals().get("selfConsumption").getDateSeries().isEmpty()) {
            maxSelfConsumption = Collections.max(charts.getPowerEnergyIntervals().get("selfConsumption").getDateSeries(), seriesComparator).getValue();
        }

        if (charts.getPowerEnergyIntervals().containsKey("solarProduction") && charts.getPowerEnergyIntervals().get("solarProduction").getDateSeries() != null
                && !charts.getPowerEnergyIntervals().get("solarProduction").getDateSeries().isEmpty()) {
            maxSolarProduction = Collections.max(charts.getPowerEnergyIntervals().get("solarProduction").getDateSeries(), seriesComparator).getValue();
        }

        if (charts.getPowerEnergyIntervals().containsKey("systemProduction") && charts.getPowerEnergyIntervals().get("systemProduction").getDateSeries() != null
                && !charts.getPowerEnergyIntervals().get("systemProduction").getDateSeries().isEmpty()) {
            maxSystemProduction = Collections.max(charts.getPowerEnergyIntervals().get("systemProduction").getDateSeries(), seriesComparator).getValue();
        }

        if (charts.getPowerEnergyIntervals().containsKey("export") && charts.getPowerEnergyIntervals().get("export").getDateSeries() != null && !charts
                .getPowerEnergyIntervals().get("export").getDateSeries().isEmpty()) {
            maxExport = Collections.max(charts.getPowerEnergyIntervals().get("export").getDateSeries(), seriesComparator).getValue();
        }
    }
}
