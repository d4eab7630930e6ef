/*
 * Collects string resource identifiers in one place: one is an integer literal and the rest point
 * at the generated R.string entries.
 */
package app.webview;

import com.solaregde.apps.monitoring.R;

public final class StringIds {
    /**
     * Unlike the other fields this value is written into the source and does not follow the
     * generated R class.
     */
    public static final int textId = 2131951701;
    public static final int login_failed = R.string.login_failed;
    public static final int no_connection = R.string.no_connection;
    public static final int no_internet_connection = R.string.no_internet_connection;
    public static final int password_required = R.string.password_required;
    public static final int placesApiKey = R.string.placesApiKey;
    public static final int sign_up_action = R.string.sign_up_action;
    public static final int sign_up_prefix = R.string.sign_up_prefix;
    public static final int translations_failed = R.string.translations_failed;
    public static final int username_required = R.string.username_required;
    public static final int view_only_action = R.string.view_only_action;
    public static final int view_only_prefix = R.string.view_only_prefix;
}
