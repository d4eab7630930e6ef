/*
 * Holds an optional message text and an enabled flag, which defaults to true when only text is
 * given.
 */
package app.notice;

public class Notice {

    private String text;
    private boolean enabled;

    public Notice(String text) {
        this.text = text;
        enabled = true;
    }

    public String getText() {
        return text;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public Notice(String text, boolean isEnabled) {
        this.text = text;
        this.enabled = isEnabled;
    }

    /**
     * Leaves text null.
     */
    public Notice(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
