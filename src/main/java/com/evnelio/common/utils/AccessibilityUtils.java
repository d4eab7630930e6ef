/*
 * Sets a menu item's content description on API 26 and up; null items and older versions are
 * skipped.
 */
package com.evnelio.common.utils;

import android.os.Build;
import android.view.MenuItem;

public class AccessibilityUtils {
	
	public static void setMenuItemDescription(MenuItem menuItem, String contentDescription) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (menuItem != null)) {
			menuItem.setContentDescription(contentDescription);
		}
	}
}
