// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Utils {

    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        // The system display density is always used here; MPAndroidChart returns dp unchanged
        // until Utils.init has run.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    static float convertSpToPixel(float sp) {
        return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static int calcTextWidth(Paint paint, String text) {
        return text == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }

    public static int calcTextHeight(Paint paint, String text) {
        Rect r = new Rect();
        String s = (text == null || text.isEmpty()) ? "Q" : text;
        paint.getTextBounds(s, 0, s.length(), r);
        return r.height();
    }
}
