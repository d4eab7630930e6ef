/*
 * Zoomable map view with no behaviour of its own; the two-argument constructor passes style 0 to
 * the parent.
 */
package com.evnelio.layout.views;

import android.content.Context;
import android.util.AttributeSet;

public class PhysicalLayoutView extends ZoomableMapView {
	
	public PhysicalLayoutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PhysicalLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
