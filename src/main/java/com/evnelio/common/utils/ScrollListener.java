/*
 * Callback reporting scroll progress as an index, two offsets and a direction.
 */
package com.evnelio.common.utils;

import android.view.View;

public interface ScrollListener {
	void onScrollProgress(View view, int primaryIndex, float primaryOffset, float secondaryOffset, int direction);
}
