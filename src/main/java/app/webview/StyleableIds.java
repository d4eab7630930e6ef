/*
 * Holds a styleable attribute identifier array with its first and last index.
 */
package app.webview;

public final class StyleableIds {
    public static final int indexStart = 0;
    public static final int indexEnd = 3;
    public static final int[] attributes = new int[]{
        2130969014, 2130969107, 2130969272, 2130969510};
}
