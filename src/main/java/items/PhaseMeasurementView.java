/*
 * Builds its four cells in code as a horizontal LinearLayout: a title and three phase values with
 * zero width and weights 2:1:1:1, so widths follow the weights rather than the text. Setters only
 * change text, and showPhaseLabels only clears the title and bolds the phase cells, so the caller
 * supplies the phase names. Single-phase rows hide cells two and three right after creation.
 */
package items;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the phase measurements table: a title and one value per phase. A single-phase row
 * shows only the first value; the label row (showPhaseLabels) has no title and bold phase names.
 */
public class PhaseMeasurementView extends LinearLayout {
    private final TextView titleView;
    private final TextView phase1View;
    private final TextView phase2View;
    private final TextView phase3View;

    public PhaseMeasurementView(Context context) {
        // Without the flag a row shows all three phases.
        this(context, true);
    }

    public PhaseMeasurementView(Context context, boolean multiPhase) {
        super(context);
        setOrientation(HORIZONTAL);
        titleView = addCell(context, 2f, Gravity.START);
        phase1View = addCell(context, 1f, Gravity.END);
        phase2View = addCell(context, 1f, Gravity.END);
        phase3View = addCell(context, 1f, Gravity.END);
        if (!multiPhase) {
            // GONE cells take no width, so the title gets 2/3 of the row here against 2/5 with
            // three phases.
            phase2View.setVisibility(GONE);
            phase3View.setVisibility(GONE);
        }
    }

    private TextView addCell(Context context, float weight, int gravity) {
        TextView view = new TextView(context);
        view.setGravity(gravity);
        // Zero width with a weight lets the layout split the row by weight alone.
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setPhase1Text(String text) {
        phase1View.setText(text);
    }

    public void setPhase2Text(String text) {
        phase2View.setText(text);
    }

    public void setPhase3Text(String text) {
        phase3View.setText(text);
    }

    public void showPhaseLabels() {
        titleView.setText("");
        phase1View.setTypeface(Typeface.DEFAULT_BOLD);
        phase2View.setTypeface(Typeface.DEFAULT_BOLD);
        phase3View.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
