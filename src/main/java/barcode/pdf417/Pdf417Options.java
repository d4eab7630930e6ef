/*
 * Carries an enabled flag and callbacks for barcode details such as tag, count, text and level;
 * Pdf417Reader attaches an instance found in decoder output to a result as extra PDF417 metadata.
 */
package barcode.pdf417;

public final class Pdf417Options {

    private boolean enabled;

    public void onTag(String tag) {
    }

    public void onCount(int count) {
    }

    public void onText(String text) {
    }

    public void onName(String name) {
    }

    public void onTimestamp(long timestamp) {
    }

    @Deprecated
    public void onValues(int[] counts) {

    }

    public void onIndex(int index) {
    }

    public void onLevel(int level) {
    }

    public void onLabel(String barcodeLabel) {
    }

    public void onDuration(long timestamp) {
    }

    public boolean isEnabled() {

        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
