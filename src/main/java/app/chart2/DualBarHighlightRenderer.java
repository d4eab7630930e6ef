/*
 * Adds only a showLegend flag to StackedBarRenderer; every drawing and highlight step is inherited
 * unchanged.
 */
package app.chart2;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.chart.StackedBarHighlighter;

/**
 * Bar renderer of the period bar charts (EnergyBarChartView): stacked entries are drawn as
 * overlapping bars from the axis and highlighted by the segment the highlighter picked, as
 * StackedBarRenderer does. showLegend tells whether the chart is the interactive one.
 */
public class DualBarHighlightRenderer extends StackedBarRenderer {

    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected final boolean showLegend;

    public DualBarHighlightRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler,
                                    StackedBarHighlighter highlighter, boolean showLegend) {
        super(chart, animator, viewPortHandler, highlighter);
        this.showLegend = showLegend;
    }
}
