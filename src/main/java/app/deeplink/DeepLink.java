/*
 * Wraps a link data record, stamping it with the current time when its timestamp is zero, and
 * exposes the record's link as a parsed Uri.
 */
package app.deeplink;

import android.net.Uri;

import clock.TimeSource;

import linkdata.DataRecord;

import linkdata.DataRecordWrapper;

public class DeepLink {

    private final DataRecord record;

    public DeepLink(DataRecord data) {
        if (data == null) {
            record = null;
            return;
        }

        if (data.getTimestamp() == 0L) {
            data.setTimestamp(TimeSource.getInstance().currentTimeMillis());
        }

        record = data;
        new DataRecordWrapper(data);
    }

    /**
     * Returns null both when no record was given and when the record has no link.
     */
    public Uri getUri() {
        if (record == null) {
            return null;
        }

        final String uriStr = record.getLink();
        if (uriStr != null) {
            return Uri.parse(uriStr);
        }

        return null;
    }
}
