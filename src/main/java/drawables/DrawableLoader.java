/*
 * Static-only wrapper over ContextCompat.getDrawable, which resolves the drawable with the
 * context's theme; both methods give the same result.
 */
package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** Loads a drawable resource for the context's theme. */
public class DrawableLoader {

    private DrawableLoader() {
    }

    public static Drawable getDrawable(Context context, int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }

    public static Drawable loadDrawable(Context context, int drawableResId) {
        return getDrawable(context, drawableResId);
    }
}
