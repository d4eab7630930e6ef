/*
 * Subclasses NestedScrollView with only the XML-inflation constructor, adding no behaviour of its
 * own.
 */
package com.evnelio.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * Custom scroll view.
 */
public class CustomScrollView extends NestedScrollView {

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
