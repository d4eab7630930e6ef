/*
 * Static helpers over androidx ContextCompat, subclassed so its static methods are callable
 * without qualification.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colours, drawables and permission checks of a context: androidx ContextCompat (getColor,
 * getDrawable, checkSelfPermission), under the name the app uses.
 */
public class ContextColors extends ContextCompat {

    protected ContextColors() {
    }

    /**
     * Returns a resolved colour value, not the resource id it takes.
     */
    public static int resolveColor(Context context, int colorResId) {
        return getColor(context, colorResId);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
