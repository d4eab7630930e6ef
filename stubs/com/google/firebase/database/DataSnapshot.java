// Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot, firebase-database,
// not served). Written from this project's calls: getValue(Class).
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The value kept at this path if it is of the asked type, else null. */
    public <T> T getValue(Class<T> valueType) {
        // A mismatched type gives null; Firebase converts or throws.
        if (value == null || !valueType.isInstance(value)) {
            return null;
        }
        return valueType.cast(value);
    }
}
