/*
 * Applies the bold style to whatever typeface the view already has, from every constructor, so
 * views inflated from layouts and views built in code look the same.
 */
package com.evnelio.common.ui.ViewFonts.TextViewFonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that always draws its text in the bold face (the app's bold text style for titles and
 * values in layouts).
 */
public class OpenSansBoldTextView extends AppCompatTextView {

    public OpenSansBoldTextView(Context context) {
        super(context);
        init();
    }

    public OpenSansBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OpenSansBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Runs after the superclass constructor has read the XML attributes, so the family taken
        // from them is kept and only the style changes; with no typeface set yet, the platform
        // default family is used in bold.
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
