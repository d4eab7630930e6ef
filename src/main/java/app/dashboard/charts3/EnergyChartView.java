/*
 * Draws the dashboard energy chart as filled lines, one per energy category, with a coloured
 * legend and a marker when a point is tapped. Only period code 0 builds and fills the chart:
 * bindChart creates it in the chart container, and setDashboardCharts later turns the data into
 * line data sets. setDashboardCharts then sets the unit label, hides sets switched off in the
 * visibility maps and shows or animates the chart. For period 0, bindChart must run before
 * setDashboardCharts, because chart stays null until then. A tap adds one extra single-point data
 * set after the category sets, and baseDataSetCount is the index where that extra set sits.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.evnelio.common.models.ChartDataSetVisibilityMap;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;
import com.evnelio.common.utils.EnergyFormatter;
import com.evnelio.common.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chart.RendererLineChart;
import app.chart4.CompareEnergyMarker;
import compat.ContextColors;
import core.AppContextHolder;
import core.ColorIds;
import res.LayoutRes;
import app.format.TimeAxisFormatter;

public class EnergyChartView extends BaseChartsView implements OnChartValueSelectedListener {
    /**
     * The marker uses this to read a data set's colour by index, so it only works while the chart
     * holds data.
     */
    private CompareEnergyMarker.ColorCallback colorProvider = new CompareEnergyMarker.ColorCallback() {
        @Override
        public int getColor(int dataSetIndex, int entryIndex) {
            return chart.getData().getDataSetByIndex(dataSetIndex).getColor();
        }
    };
    /**
     * Keyed by data set label, which is the category key such as "consumption".
     */
    private Map<String, ChartDataSetVisibilityMap> visibilityMaps = new HashMap<>();
    private boolean animateEnabled;
    private RendererLineChart chart;
    /**
     * Number of category data sets from the last update; the tap highlight set, when present, sits
     * at this index.
     */
    private int baseDataSetCount;

    public EnergyChartView(View v, Context appContext, boolean interactive, EnergySpanInfo spanInfo, boolean animateEnabled) {
        super(v, appContext, interactive, spanInfo);
        this.animateEnabled = animateEnabled;
    }

    /**
     * Returns without adding anything when there is no context.
     */
    private void addLegendItem(int color, String text) {
        if (context == null) return;

        TextView legendItem = new TextView(context);
        // The tag keeps the raw category key, while the text shown may be a translated title.
        legendItem.setTag(text);
        if (text.equalsIgnoreCase("selfConsumption")) {
            text = TranslationManager.getInstance().translate("API_Dashboard_Self_Cosnumption");
        } else if (text.equalsIgnoreCase("consumption")) {
            text = TranslationManager.getInstance().translate("API_Dashboard_Consumption_Title");
        } else if (text.equalsIgnoreCase("solarProduction")) {
            text = TranslationManager.getInstance().translate("API_Dashboard_Production_Title");
        } else if (text.equalsIgnoreCase("systemProduction")) {
            text = TranslationManager.getInstance().translate("API_Dashboard_System_Production");
        }
        // Matches the key in any letter case and always shows it in lower case.
        if (text.equalsIgnoreCase("volthera")) {
            text = "volthera";
        }

        legendItem.setText(text);
        legendItem.setTextColor(ContextColors.getColor(context, ColorIds.textColor));

        legendItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        legendItem.setPadding(10, 0, 10, 0);
        legendItem.setCompoundDrawablePadding((int) UiUtils.dpToPx(4, context));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        float radius = UiUtils.dpToPx(2, context);
        // RoundRectShape takes eight radii, an x and a y for each of the four corners, so every
        // corner is rounded by 2 dp.
        RoundRectShape rr = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);

        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStrokeJoin(Paint.Join.ROUND);

        drawable.setIntrinsicHeight((int) UiUtils.dpToPx(12, context));
        drawable.setIntrinsicWidth((int) UiUtils.dpToPx(12, context));


        // The 12 dp coloured swatch is drawn to the left of the label, 4 dp from the text.
        legendItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        legendLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        legendLayout.addView(legendItem, lp);
    }

    /**
     * Builds a one-point copy of the chosen entry, drawn on top to show a circle. entryIndex
     * is the list index; the copy keeps the entry's x value.
     */
    private LineDataSet createHighlightDataSet(ILineDataSet original, int entryIndex) {
        List<Entry> entryList = new ArrayList<>();
        entryList.add(new Entry(original.getEntryForIndex(entryIndex).getX(), original.getEntryForIndex(entryIndex).getY()));

        LineDataSet dataSet = new LineDataSet(entryList, original.getLabel());

        dataSet.setColors(original.getColors());
        dataSet.setCircleRadius(original.getCircleRadius());
        dataSet.setDrawCircles(original.isDrawCirclesEnabled());
        dataSet.setHighLightColor(original.getHighLightColor());
        return dataSet;
    }

    private RendererLineChart createChart(final LinearLayout insertToLayout, final View.OnClickListener chartClickListener) {
        final RendererLineChart chart = new RendererLineChart(context);

        // On API levels below 21 the chart is drawn without hardware acceleration.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            chart.setHardwareAccelerationEnabled(false);
        }

        // Dragging, horizontal zoom, pinch zoom, double-tap zoom and tap highlighting follow the
        // interactive flag. Vertical scaling and highlighting while dragging stay off in every
        // case.
        chart.setDragEnabled(interactive);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(interactive);
        chart.setPinchZoom(interactive);
        chart.setDoubleTapToZoomEnabled(interactive);
        chart.setHighlightPerTapEnabled(interactive);
        chart.setHighlightPerDragEnabled(false);

        chart.getDescription().setText("");
        chart.setNoDataText(TranslationManager.getInstance().translate("API_Charts_No_Data"));
        chart.setOnChartValueSelectedListener(this);

        chart.setGridBackgroundColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.gridBackground));

        // Only non-interactive charts get the click listener, because interactive charts use taps
        // to highlight points.
        if (!interactive) {
            chart.setOnClickListener(chartClickListener);
        }

        chart.getLegend().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextColors.getColor(context, ColorIds.axisText));
        xAxis.setAxisLineColor(ContextColors.getColor(context, ColorIds.axisLine));
        xAxis.setAxisLineWidth(2f);

        xAxis.setGridColor(ContextColors.getColor(context, ColorIds.grid));

        xAxis.setGridLineWidth(1f);
        xAxis.setYOffset(5);
        xAxis.setCenterAxisLabels(false);
        xAxis.setGranularity(1f);

        // The x labels are built from the span's period code and its start time in milliseconds.
        TimeAxisFormatter xAxisFormatter = new TimeAxisFormatter(spanInfo.getTimePeriod(), spanInfo.getPeriodStartDate().getTimeInMillis(), null, true);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setLabelCount(7);

        YAxis right = chart.getAxisRight();
        right.setEnabled(false);

        YAxis left = chart.getAxisLeft();
        // The Y axis always starts at zero, and setSpaceTop(30) leaves 30 percent of headroom
        // above the highest value.
        left.setAxisMinimum(0);
        left.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        left.setSpaceTop(30);
        left.setTextColor(ContextColors.getColor(context, ColorIds.axisText));
        left.setAxisLineColor(ContextColors.getColor(context, ColorIds.axisLine));
        left.setAxisLineWidth(2f);
        left.setGridColor(ContextColors.getColor(context, ColorIds.grid));
        left.setGridLineWidth(1f);
        left.setXOffset(8);

        // The Y labels are scaled by the axis maximum, so large values show as small numbers with
        // one decimal.
        PowerAxisFormatter yAxisFormatter = new PowerAxisFormatter();
        left.setValueFormatter(yAxisFormatter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        insertToLayout.setVisibility(View.VISIBLE);
        insertToLayout.addView(chart, lp);
        return chart;
    }

    private void updateCharts(DashboardCharts charts) {
        if (charts == null) return;

        List<String> validCategories;
        List<ILineDataSet> dataSets = new ArrayList<>();
        List<Entry> entryList;
        int numberOrPoints = 0;
        // Sets the most entries one series may add. Daily gives 1440 / 15 = 96 quarter hours plus
        // one, so 97. Monthly uses the number of days in the end date's month, for example 30. Any
        // other code leaves 0, and the loop below then stops before adding any entry.
        switch (spanInfo.getTimePeriod()) {
            case 0:
                numberOrPoints = (60 * 24) / 15;
                numberOrPoints++; // 15-minute points over 24 hours, plus one
                break;
            case 1:
                numberOrPoints = 7;
                break;
            case 2:
                numberOrPoints = spanInfo.getPeriodEndDate().getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case 3:
                numberOrPoints = 12;
                break;
        }

        List<String> emptyList = new ArrayList<>(numberOrPoints);
        for (int i = 0; i < numberOrPoints; i++) {
            emptyList.add(String.valueOf(i + 1));
        }

        // Stops at the first category whose series is not empty. A null interval map also leaves
        // the flag false, so the map is known to be non-null after the early return.
        boolean atLeastOneSerieHasData = false;
        if (charts.getPowerEnergyIntervals() != null) {
            for (Map.Entry<String, PowerEnergyCategory> es : charts.getPowerEnergyIntervals().entrySet()) {
                if (es.getValue().getDateSeries() != null && es.getValue().getDateSeries().size() > 0) {
                    atLeastOneSerieHasData = true;
                    break;
                }
            }
        }
        // With no data, only the total text is hidden; the chart keeps whatever data it had
        // before.
        if (!atLeastOneSerieHasData) {
            totalText.setVisibility(View.INVISIBLE);
            return;
        }

        totalText.setVisibility(View.VISIBLE);


        // The fixed order here sets the data set indexes, the legend order and the drawing order.
        validCategories = new ArrayList<>();
        if (charts.getPowerEnergyIntervals().get("solarProduction") != null) {
            validCategories.add("solarProduction");
        }

        if (charts.getPowerEnergyIntervals().get("systemProduction") != null) {
            validCategories.add("systemProduction");
        }

        if (charts.getPowerEnergyIntervals().get("consumption") != null) {
            validCategories.add("consumption");
        }

        if (charts.getPowerEnergyIntervals().get("selfConsumption") != null) {
            validCategories.add("selfConsumption");
        }
        if (charts.getPowerEnergyIntervals().get("volthera") != null) {
            validCategories.add("volthera");
        }


        for (String category : validCategories) {
            if (charts.getPowerEnergyIntervals().get(category).getDateSeries() != null && charts.getPowerEnergyIntervals().get(category).getDateSeries().size() != 0) {
                entryList = new ArrayList<>();
                // stays true while every value seen so far is zero or less
                boolean nullData = true;

                for (DateSeries ds : charts.getPowerEnergyIntervals().get(category).getDateSeries()) {
                    // Caps the series at numberOrPoints entries; any further samples are ignored.
                    if (entryList.size() == numberOrPoints) break;

                    float val = 0;

                    // A series whose values are all zero or negative is dropped at the check after
                    // the loop.
                    if (nullData && ds.getValue() > 0) {
                        nullData = false;
                    }

                    // Negative samples are plotted as 0, so a value of -2.5 appears on the
                    // baseline.
                    if (ds.getValue() >= 0) {
                        val = ds.getValue();

                    }
                    // The x position comes from getIndexForTime for the sample's date, not from
                    // the order of the list.
                    entryList.add(new Entry(getIndexForTime(ds.getDate()), val));
                }

                if (entryList.size() > 0 && !nullData) {

                    LineDataSet lineDataSet = new LineDataSet(entryList, category);
                    lineDataSet.setLineWidth(1f);
                    lineDataSet.setDrawCircles(false);
                    lineDataSet.setDrawCircleHole(false);
                    lineDataSet.setDrawFilled(true);
                    lineDataSet.setFillColor(getSeriesColor(category));
                    // 179 of 255 makes the fill about 70 percent opaque.
                    lineDataSet.setFillAlpha(179);
                    lineDataSet.setColor(getSeriesColor(category));
                    lineDataSet.setDrawValues(false);
                    lineDataSet.setCubicIntensity(0.08f);
                    lineDataSet.setDrawHighlightIndicators(false);
                    // Points can be highlighted only on interactive charts.
                    lineDataSet.setHighlightEnabled(interactive);
                    lineDataSet.setLabel(category);
                    dataSets.add(lineDataSet);
                }
            }
        }


        // Each data set that was kept gets one legend item with its colour and label.
        for (int i = 0; i < dataSets.size(); i++) {
            addLegendItem(dataSets.get(i).getColor(), dataSets.get(i).getLabel());
        }

        // When no series had a positive value, the chart keeps its previous data and
        // baseDataSetCount is not changed.
        if (dataSets.size() == 0) return;
        // Set only when new data is applied, so the count covers the data sets on the chart.
        this.baseDataSetCount = dataSets.size();
        LineData newData = new LineData(dataSets);
        this.chart.setData(newData);
        this.chart.invalidate();
    }

    /**
     * Only the first visibilityMaps.size() data sets are checked, by position. Each label reached
     * must have an entry in the map. This method only hides sets and never makes a hidden one
     * visible again.
     */
    protected void applyVisibility() {
        if (spanInfo.getTimePeriod() == 0) {
            for (int i = 0; i < visibilityMaps.size(); i++) {
                if (chart.getLineData() != null && chart.getLineData().getDataSetByIndex(i) != null) {
                    String dataSetName = chart.getLineData().getDataSetByIndex(i).getLabel();
                    if (!visibilityMaps.get(dataSetName).getVisible()) {
                        chart.getLineData().getDataSetByIndex(i).setVisible(false);
                    }
                }
            }

            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }


    public RendererLineChart getChart() {
        return chart;
    }

    /**
     * For periods other than 0 the chart is not created; the methods that use chart check for
     * period 0 first.
     */
    public void bindChart(View.OnClickListener chartClickListener, Map<String, ChartDataSetVisibilityMap> visibilityMaps) {
        if (spanInfo.getTimePeriod() == 0) {
            chart = createChart(chartContainer, chartClickListener);
        }
        setVisibilityMaps(visibilityMaps);
    }

    public void setVisibilityMaps(Map<String, ChartDataSetVisibilityMap> visibilityMaps) {
        this.visibilityMaps = visibilityMaps;
    }

    public void animateChart(boolean animateChart) {

        // Switches to child 1 of the switcher before the chart is redrawn.
        if (switcher.getDisplayedChild() != 1) {
            switcher.setDisplayedChild(1);
        }

        if (spanInfo.getTimePeriod() == 0) {
            if (animateChart) {
                // Animates the chart along the x axis over 1500 ms.
                chart.animateX(1500);
            } else {
                chart.invalidate();
            }
        }
    }

    public void setDashboardCharts(DashboardCharts dashboardCharts) {
        // Stored for every period, but the chart is only filled for period 0.
        this.charts = dashboardCharts;

        if (spanInfo.getTimePeriod() == 0) {
            updateCharts(this.charts);
            // The unit symbol reads the left axis maximum, which setData has just worked out
            // again, so this line must come after updateCharts.
            totalText.setText(EnergyFormatter.getUnitSymbol(chart.getAxisLeft().mAxisMaximum, spanInfo.getTimePeriod() == 0));
            applyVisibility();
            animateChart((spanInfo.getTimePeriod() == 0) && animateEnabled);
        }

    }

    @Override
    public void onNothingSelected() {
        // Removes the tap highlight set, which sits at index baseDataSetCount, when it is present.
        if (spanInfo.getTimePeriod() != 0) return;

        if (chart.getData().getDataSetCount() > baseDataSetCount) {
            chart.getData().removeDataSet(baseDataSetCount);
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Removes the previous highlight first, so at most one extra set exists at a time.
        if (chart.getData().getDataSetCount() > baseDataSetCount) {
            chart.getData().removeDataSet(baseDataSetCount);
        }

        // Happens when the tapped set was the highlight itself. For example, with 3 category sets
        // a tap on the highlight circle reports index 3, which is gone after the removal above, so
        // the marker is cleared.
        if (chart.getData().getDataSetByIndex(h.getDataSetIndex()) == null) {
            chart.setMarker(null);
            return;
        }


        // An entry not found in the data set is ignored and the current marker is kept.
        int entryIndex = chart.getData().getDataSetByIndex(h.getDataSetIndex()).getEntryIndex(e);
        if (entryIndex < 0) {
            return;
        }

        // The copy is drawn with a 4-size circle in the tapped set's colour.
        LineDataSet set1 = createHighlightDataSet(chart.getData().getDataSetByIndex(h.getDataSetIndex()), entryIndex);

        set1.setDrawValues(false);
        set1.setCircleColor(chart.getData().getDataSetByIndex(h.getDataSetIndex()).getColor());
        set1.setCircleSize(4);
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawCircles(true);
        // The marker takes the tapped set's colour, and colorProvider lets it look up colours for
        // other sets by index.
        CompareEnergyMarker coordinatesMarker = new CompareEnergyMarker(context, LayoutRes.compareEnergyMarker, spanInfo, chart.getData().getDataSetByIndex(h.getDataSetIndex()).getColor(), null);

        coordinatesMarker.setCallback(colorProvider);

        coordinatesMarker.setViewPortHandler(chart.getViewPortHandler());
        chart.setMarker(coordinatesMarker);


        // Added last, so it is drawn on top and sits at index baseDataSetCount for the next
        // removal.
        chart.getLineData().addDataSet(set1);
        chart.invalidate();
    }
}
