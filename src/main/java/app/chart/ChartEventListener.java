/*
 * Declares the callbacks for a chart value being selected or a selection being cleared, and each
 * call passes along a caller-supplied string tag.
 */
package app.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface ChartEventListener {
    void onValueSelected(Entry entry, Highlight highlight, String tag);

    void onNothingSelected(String tag);
}
