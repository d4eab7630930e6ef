/*
 * Copies styleable arrays and their attribute indexes into constants. ENTER_SERIAL_VIEW and
 * BOTTOM_ACTION_VIEW are the int arrays passed to obtainStyledAttributes; every other constant is
 * an index into one of them, for use with TypedArray getters.
 */
package vb;

import com.solaregde.apps.monitoring.R;

/** The EnterSerialView styleable, under the names EnterSerialView uses. */
public final class StyleableRes {
    public static final int[] ENTER_SERIAL_VIEW = R.styleable.EnterSerialView;
    public static final int PREFIX = R.styleable.EnterSerialView_enterSerialPrefix;
    public static final int SERIAL_PREFIX = R.styleable.EnterSerialView_enterSerialSerialPrefix;
    public static final int HINT_SYMBOL = R.styleable.EnterSerialView_enterSerialHintSymbol;
    public static final int PREFIX_COLOR = R.styleable.EnterSerialView_enterSerialPrefixColor;
    public static final int HINT_COLOR = R.styleable.EnterSerialView_enterSerialHintColor;
    /**
     * ENABLED reads the framework's android:enabled attribute through the EnterSerialView
     * styleable.
     */
    public static final int ENABLED = R.styleable.EnterSerialView_android_enabled;
    public static final int SERIAL_LENGTH = R.styleable.EnterSerialView_enterSerialLength;
    /**
     * The indexes below belong only to BOTTOM_ACTION_VIEW; using them with the EnterSerialView
     * array would read the wrong attribute.
     */
    public static final int[] BOTTOM_ACTION_VIEW = R.styleable.BottomActionView;
    public static final int MODE = R.styleable.BottomActionView_mode;
    public static final int PRIMARY_TEXT = R.styleable.BottomActionView_primaryText;
    public static final int SECONDARY_TEXT = R.styleable.BottomActionView_secondaryText;
    public static final int TOP_TEXT = R.styleable.BottomActionView_topText;
    public static final int BOTTOM_LINK_TEXT = R.styleable.BottomActionView_bottomLinkText;
}
