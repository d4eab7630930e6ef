package app.webview;

/**
 * Compile-time constant inlined by callers; changing it needs callers recompiled.
 */
public final class StringIds {
    public static final int textId = 2131951701;
}
