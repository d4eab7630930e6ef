/*
 * Groups three margin dimension resource identifiers as integer constants.
 */
package app.webview;

public final class DimenIds {
    public static final int marginSmall = 2131165265;
    public static final int marginMedium = 2131165477;
    public static final int marginLarge = 2131165480;
}
