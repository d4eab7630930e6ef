/*
 * A single-method callback through which a selected Uri is delivered.
 */
package app.chart.comparison;

import android.net.Uri;

public interface UriCallback {
    void onUriSelected(Uri uri);
}
