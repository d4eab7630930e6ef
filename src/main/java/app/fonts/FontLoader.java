/*
 * Static helpers only; the five public names are aliases that all call ResourcesCompat.getFont
 * with the same context and id, which loads the font synchronously.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/** Loads a font resource (res/font) as a Typeface. */
public class FontLoader {

    private FontLoader() {
    }

    /**
     * ResourcesCompat.getFont throws Resources.NotFoundException for an id that is not a font
     * resource.
     */
    public static Typeface getFont(Context context, int fontResId) {
        return ResourcesCompat.getFont(context, fontResId);
    }

    public static Typeface loadFont(Context context, int fontResId) {
        return getFont(context, fontResId);
    }

    public static Typeface load(Context context, int fontResId) {
        return getFont(context, fontResId);
    }

    public static Typeface loadTypeface(Context context, int fontResId) {
        return getFont(context, fontResId);
    }

    public static Typeface getTypeface(Context context, int fontResId) {
        return getFont(context, fontResId);
    }
}
