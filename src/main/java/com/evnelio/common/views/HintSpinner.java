/*
 * Subclasses AppCompatSpinner without changing any behaviour, giving layouts and code a distinct
 * spinner type.
 */
package com.evnelio.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The spinner of FloatingLabelInSpinner and the backup-reserve duration list. Its adapters show
 * the hint as their first, disabled item.
 */
public class HintSpinner extends AppCompatSpinner {

    /**
     * All three constructors only forward to the matching superclass constructor, which covers
     * creation from code and from layout inflation.
     */
    public HintSpinner(Context context) {
        super(context);
    }

    public HintSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HintSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
