/*
 * Gives drawn map nodes a View base class with the three-argument constructor and requires each
 * one to report a serial number.
 */
package app.layout.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A single drawn node of the layout map (inverter or meter).
 */
public abstract class BaseLayoutView extends View implements SerialNumbered {

    public BaseLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
