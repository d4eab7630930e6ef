/*
 * Line chart renderer with no behaviour of its own: the constructor hands all three arguments to
 * LineChartRenderer, so drawing is the base class's.
 */
package app.chart2;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomLineRenderer extends LineChartRenderer {
    public CustomLineRenderer(LineDataProvider lineDataProvider, ChartAnimator chartAnimator, ViewPortHandler viewPortHandler) {
        super(lineDataProvider, chartAnimator, viewPortHandler);
    }
}
