/*
 * Stacked bar of three colored segments sized by layout weights aimed at a total of 100, with
 * percent labels for the first two segments only. setValues derives the third segment as the
 * remainder, setWeights assigns the weights and labels, and setEnabled(false) collapses the bar
 * into a full third segment with the labels hidden.
 */
package com.evnelio.common.charts.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.LayoutRes;
import core.ViewIds;

public class UtilizationMeasuresBarView extends LinearLayout {

    private View firstBar;
    private View secondBar;
    private View thirdBar;
    private TextView firstLabel;
    private TextView secondLabel;

    public UtilizationMeasuresBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflates utilization_measures_bar into this vertical layout; that layout must contain the
     * three bars and two labels that every later call uses.
     */
    private void initViews() {
        setOrientation(VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View rootView = layoutInflater.inflate(LayoutRes.utilization_measures_bar, this);

        firstBar = rootView.findViewById(ViewIds.first_bar);
        secondBar = rootView.findViewById(ViewIds.second_bar);
        thirdBar = rootView.findViewById(ViewIds.third_bar);
        firstLabel = (TextView) rootView.findViewById(ViewIds.first_label);
        secondLabel = (TextView) rootView.findViewById(ViewIds.second_label);
    }

    /**
     * Colors are packed color ints passed directly to each segment's background.
     */
    public void setBarColors(int firstColor, int secondColor, int thirdColor) {
        firstBar.setBackgroundColor(firstColor);
        secondBar.setBackgroundColor(secondColor);
        thirdBar.setBackgroundColor(thirdColor);
    }

    /**
     * The third segment takes the rest up to 100 when the first two sum below 99.9; for example 30
     * and 45 give 25, while 60 and 45 give 0 and weights totalling 105.
     */
    public void setValues(float firstValue, float secondValue) {
        if (firstValue + secondValue < 99.9d) {
            setWeights(firstValue, secondValue, 100f - firstValue - secondValue);
        } else {
            setWeights(firstValue, secondValue, 0);
        }
    }

    public void setWeights(float firstWeight, float secondWeight, float thirdWeight) {
        // A total below 99.9 has its third weight recomputed as the remainder, so (20, 30, 10)
        // becomes (20, 30, 50).
        if (firstWeight + secondWeight + thirdWeight < 99.9d) {
            thirdWeight = 100f - firstWeight - secondWeight;
        }

        ((LinearLayout.LayoutParams)firstBar.getLayoutParams()).weight = firstWeight;
        ((LinearLayout.LayoutParams)secondBar.getLayoutParams()).weight = secondWeight;
        ((LinearLayout.LayoutParams)thirdBar.getLayoutParams()).weight = thirdWeight;

        // Labels round to whole percent, so 33.4 shows as "33%"; the third segment has no label.
        firstLabel.setText(String.format("%1$.0f%%", firstWeight));
        secondLabel.setText(String.format("%1$.0f%%", secondWeight));
    }

    @Override
    public void setEnabled(boolean value) {
        // Enabling only shows the labels again; the weights stay as they are until the next
        // setValues or setWeights call.
        if (value) {
            firstLabel.setVisibility(VISIBLE);
            secondLabel.setVisibility(VISIBLE);
        } else {
            // The disabled state gives the whole width to the third segment.
            setWeights(0, 0, 100);
            firstLabel.setVisibility(GONE);
            secondLabel.setVisibility(GONE);
        }
    }
}
