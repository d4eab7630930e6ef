/*
 * The int[] is the attribute set passed to obtainStyledAttributes, and the three ints are indices
 * into the TypedArray it returns.
 */
package homeresources;

import com.solaregde.apps.monitoring.R;

/** The TextToggleView styleable, under the names TextToggleView uses. */
public final class Styleable {
    public static final int[] TextToggleView = R.styleable.TextToggleView;
    public static final int text = R.styleable.TextToggleView_toggleText;
    public static final int textSize = R.styleable.TextToggleView_toggleTextSize;
    public static final int checked = R.styleable.TextToggleView_toggleChecked;
}
