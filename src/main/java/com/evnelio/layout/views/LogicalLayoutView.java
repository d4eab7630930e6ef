/*
 * A zoomable map view that adds an initialized flag and a set of row and offset constants. The
 * constants are derived from baseHeight when the class is initialised.
 */
package com.evnelio.layout.views;

import android.content.Context;
import android.util.AttributeSet;

public class LogicalLayoutView extends ZoomableMapView {

	public static float baseHeight = 200;
	
	/**
	 * These finals are fixed at class initialisation, so changing baseHeight later does not move
	 * them. With 200 they come to 320 and 460, offsets 50 and 44, rows at 320, 460 and 600, and an
	 * inset of 50.
	 */
	public static final float rowHeight = baseHeight + 70 + 50;
	public static final float rowHeightWithGap = rowHeight + 90 + 50;
	
	public static final float leftOffset = rowHeight - (baseHeight + 70);
	public static final float leftOffsetWithGap = rowHeightWithGap - (rowHeight + 90) - 6;
	
	public static final float middleOffset = rowHeight;
	public static final float secondRowOffset = middleOffset + 90 + 50;
	public static final float thirdRowOffset = secondRowOffset + 90 + 50;
	public static final float thirdRowInset = secondRowOffset - (middleOffset + 90);
	private boolean initialized = false;
	
	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	public LogicalLayoutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LogicalLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	private void initialize() {
		
	}
}
