/*
 * Combines a HintSpinner and a text label in one inflated layout, passing adapter, selection and
 * item-listener calls on to the spinner. Alpha, clickable and enabled changes go to both child
 * views instead of to this layout, and setSpinnerState applies all three together. Setting the
 * first non-empty label starts an endlessly repeating label animation.
 */
package com.evnelio.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import core.AnimRes;
import res.LayoutRes;
import core.ViewIds;

/**
 * Floating label in spinner. Component used in order to list selectable items in a combobox.
 */
public class FloatingLabelInSpinner extends LinearLayout {

    private TextView labelText;
    private HintSpinner hintSpinner;

    public FloatingLabelInSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingLabelInSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Inflate layout and init fields and buttons.
     *
     * @param context Context.
     */
    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mRootView = mInflater.inflate(LayoutRes.FLOATING_LABEL_IN_SPINNER, this);
        // The spinner methods below check for a null spinner before using it, while the label
        // methods use labelText directly.
        hintSpinner = (HintSpinner) mRootView.findViewById(ViewIds.HINT_SPINNER);
        labelText = (TextView) mRootView.findViewById(ViewIds.LABEL_TEXT);
        LinearLayout editTextLayout = (LinearLayout) mRootView.findViewById(ViewIds.LABEL_LAYOUT);
        // Starting from an empty label means the first non-empty setLabel call triggers the
        // animation.
        setLabel("");
    }

    /**
     * Overridden without calling super, so this layout's own alpha stays unchanged and only the
     * two children change; setClickable and setEnabled below work the same way.
     */
    @Override
    public void setAlpha(float alpha) {
        hintSpinner.setAlpha(alpha);
        labelText.setAlpha(alpha);
    }

    @Override
    public void setClickable(boolean clickable) {
        hintSpinner.setClickable(clickable);
        labelText.setClickable(clickable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        hintSpinner.setEnabled(enabled);
        labelText.setEnabled(enabled);
    }

    /**
     * Set spinner adapter.
     * @param adapter SpinnerAdapter.
     */
    public void setHintSpinnerAdapter(SpinnerAdapter adapter) {
        if (hintSpinner != null) {
            hintSpinner.setAdapter(adapter);
        }
    }

    /**
     * Set label.
     * @param labelText String.
     */
    public void setLabel(String labelText) {
        // The animation starts only when the label changes from empty to non-empty. Relabelling a
        // non-empty label, or clearing it, leaves any current animation as it is. A null argument
        // throws NullPointerException here.
        if (!labelText.isEmpty() && this.labelText.getText().toString().isEmpty()) {
            Animation startAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.LABEL_REPEAT_ANIMATION);
            startAnimation.setRepeatCount(Animation.INFINITE);
            this.labelText.setAnimation(startAnimation);
        }
        this.labelText.setText(labelText);
    }

    /**
     * Set spinner listener.
     * @param listener AdapterView.OnItemSelectedListener.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        if (hintSpinner != null) {
            hintSpinner.setOnItemSelectedListener(listener);
        }
    }

    /**
     * Set selection on specified index.
     * @param id int.
     */
    public void setSelection(int id) {
        if (hintSpinner != null) {
            hintSpinner.setSelection(id);
        }
    }
    public void setSpinnerState(boolean enable) {
        setEnabled(enable);
        // The disabled state is shown at half opacity: enable false gives alpha 0.5, and true
        // restores 1.0.
        setAlpha(enable ? 1.0f : 0.5f);
        setClickable(enable);
    }
}
