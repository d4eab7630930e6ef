/*
 * A Spinner that reports every setSelection(int) call to an extra listener, even when the position
 * is unchanged.
 */
package com.evnelio.layout.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class LayoutSpinner extends Spinner {
    private OnItemSelectedListener listener;

    public LayoutSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        // notify even when the selection did not change
        if (listener != null) {
            // Parent and view are null and id is 0, so the listener must not rely on them.
            // setSelection(int, boolean) is not overridden and does not notify.
            listener.onItemSelected(null, null, position, 0);
        }

    }
}
