/*
 * Applies the normal style to whatever typeface the view already has, from every constructor, so
 * views inflated from layouts and views built in code look the same.
 */
package com.evnelio.common.ui.ViewFonts.TextViewFonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that always draws its text in the regular face (the smart-home disclaimer line).
 */
public class OpenSansRegularTextView extends AppCompatTextView {

    public OpenSansRegularTextView(Context context) {
        super(context);
        init();
    }

    public OpenSansRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OpenSansRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Runs after the superclass constructor has read the XML attributes, so the family taken
        // from them is kept and the style requested here is applied last.
        setTypeface(getTypeface(), Typeface.NORMAL);
    }
}
