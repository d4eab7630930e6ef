/*
 * A toggle control made of an inflated button and an indicator view, with the on/off state kept in
 * this class rather than in the button. init reads the XML attributes, inflates the layout, and
 * wires the button's click to flip the state, repaint, then notify the stored listener. setToggle
 * keeps the indicator visibility and the text color in step with the checked flag.
 */
package com.evnelio.homeautomation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import compat.ContextColors;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;
import homeresources.Styleable;

public class TextToggleView extends LinearLayout {

    private boolean checked = false;
    private Button textToggle;
    private View indicator;
    private OnClickListener clickListener;

    public TextToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Styleable.TextToggleView, defStyle, 0);

        LayoutInflater mInflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(LayoutRes.toggleLayout, this, true);

        // Both views must be looked up before the setText, setTextSize and setToggle calls below,
        // since those methods dereference them.
        textToggle = view.findViewById(IdRes.toggleButton);
        indicator = view.findViewById(IdRes.toggleIndicator);

        CharSequence text = a.getText(Styleable.text);
        // getDimension returns pixels. The fallback is 14dp converted to pixels, for example 28 px
        // on a density-2.0 screen.
        float textSize = a.getDimension(Styleable.textSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
        boolean initialChecked = a.getBoolean(Styleable.checked, false);

        setText(text);
        setTextSize(textSize);
        setToggle(initialChecked);
        textToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                setToggle(checked);
                if (clickListener != null) {
                    clickListener.onClick(TextToggleView.this);
                }
            }
        });
    }

    private void setTextSize(float textSize) {
        // The unit is pixels because the size comes from TypedArray.getDimension, which has
        // already applied density.
        textToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Stores the listener instead of attaching it to the layout, so it fires only on the inner
     * button's clicks, with this view passed as the source.
     */
    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setText(CharSequence text) {
        textToggle.setText(text);
    }

    /**
     * Setting the state here does not notify the listener; only button clicks do.
     */
    public void setToggle(boolean check) {
        this.checked = check;
        // INVISIBLE keeps the indicator's space in the layout, so toggling does not shift the
        // text.
        indicator.setVisibility(checked ? VISIBLE : INVISIBLE);
        textToggle.setTextColor(ContextColors.getColor(getContext(),
                checked ? ColorRes.colorOn : ColorRes.colorOff));
    }
}
