/*
 * A thin subclass that passes all its arguments through to DualBarHighlightRenderer and adds no
 * behaviour, so the combined chart draws and highlights exactly like the other period charts.
 */
package app.chart2;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.chart.StackedBarHighlighter;

/**
 * The renderer EnergyBarChartView uses for its "combined" chart (production and consumption bars
 * side by side); drawing is that of DualBarHighlightRenderer.
 */
public class DualBarRenderer extends DualBarHighlightRenderer {

    /**
     * Takes the same parameters, in the same order, as its parent.
     */
    public DualBarRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler,
                           StackedBarHighlighter highlighter, boolean showLegend) {
        super(chart, animator, viewPortHandler, highlighter, showLegend);
    }
}
