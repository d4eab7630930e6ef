/*
 * Only onPrimaryClick must be written; the other two clicks do nothing unless overridden.
 */
package listeners;

/**
 * Clicks of a BottomActionView. A screen overrides the ones its mode shows.
 */
public interface BottomActionListener {

    void onPrimaryClick();

    default void onSecondaryButtonClick() {
    }

    default void onBottomLinkClick() {
    }
}
