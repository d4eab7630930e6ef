/*
 * Bar highlighter that works out its own stack segment ranges and picks which segment a touch
 * falls in. getStackedHighlight builds on these two steps and puts the resulting highlight at the
 * top edge of the chosen segment.
 */
package app.chart;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.BarHighlighter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointD;

public class StackedBarHighlighter extends BarHighlighter {

    public StackedBarHighlighter(BarDataProvider chart) {
        super(chart);
    }

    /**
     * If the entry has no stacked values, the entry's own ranges are returned. Otherwise one Range
     * is built per stacked value, in array order.
     */
    public Range[] getStackedRanges(BarEntry barEntry) {
        if (barEntry.getYVals() == null || barEntry.getYVals().length == 0) {
            return barEntry.getRanges();
        }

        float[] values = barEntry.getYVals();
        Range[] ranges = new Range[values.length];

        // getNegativeSum is the positive total of the negative values, so the negative segments
        // are laid end to end upward from minus that total. For {-2, -3, 4} the sum is 5, which
        // gives [-5,-3] and then [-3,0].
        float negRemain = -barEntry.getNegativeSum();
        float posRemain = 0.0f;

        for (int i = 0; i < ranges.length; i++) {
            float value = values[i];
            if (value < 0) {
                ranges[i] = new Range(negRemain, negRemain + Math.abs(value));
                negRemain += Math.abs(value);
            } else {
                ranges[i] = new Range(posRemain, posRemain + value);
            }
        }
        return ranges;
    }

    @Override
    protected int getClosestStackIndex(Range[] ranges, float value) {
        if (ranges == null || ranges.length == 0)
            return 1;

        for (int i = 0; i < ranges.length; i++) {
            if (ranges[i].contains(value)) {
                return i;
            }
        }
        int last = ranges.length - 1;
        return value > ranges[last].to ? last : 0;
    }

    @Override
    public Highlight getHighlight(float x, float y)
    {
        ChartData barData = this.mChart.getBarData();
        float xVal = (float) this.getValsForTouch(x, y).y;
        if (barData == null || barData.getDataSetCount() == 0) {
            return null;
        }
        return super.getHighlight(x, y);
    }

    @Override
    public Highlight getStackedHighlight(Highlight high, IBarDataSet set, float xVal, float yVal) {
        // Returns null when no entry is found at the touched x and y values.
        BarEntry entry = set.getEntryForXValue(xVal, yVal);
        if (entry == null) return null;

        /* not stacked */
        if (entry.getYVals() == null) {
            return high;

        } else {
            // Stacked entry: the segment under yVal is chosen, and its upper bound is turned into
            // pixels on the set's axis to give the highlight's draw position.
            Range[] ranges = getStackedRanges(entry);

            if (ranges.length > 0) {
                int stackIndex = getClosestStackIndex(ranges, yVal);

                MPPointD pos = mChart
                        .getTransformer(set.getAxisDependency())
                        .getPixelForValues(high.getX(), ranges[stackIndex].to);

                // The new highlight keeps the entry's own x and y, the original data set index and
                // the original axis, and adds the chosen stack index.
                Highlight stackedHigh = new Highlight(entry.getX(), entry.getY(),
                        (float) pos.x, (float) pos.y,
                        high.getDataSetIndex(), stackIndex, high.getAxis());
                // MPPointD instances are pooled, so the point goes back to the pool once its
                // coordinates have been copied into the highlight.
                MPPointD.recycleInstance(pos);

                return stackedHigh;
            }
        }

        // Reached only when a stacked entry yields an empty range array.
        return null;
    }
}
