// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseReference, firebase-database,
// not served). Written from this project's calls: child, push, getKey, setValue, addValueEventListener,
// removeEventListener. Writes are kept in this process; a listener gets the value kept at its path, or,
// when there is none, a cancellation (no server to read from).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<ValueEventListener> LISTENERS = new ArrayList<>();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    static String normalize(String path) {
        if (path == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public DatabaseReference child(String pathString) {
        String sub = normalize(pathString);
        return new DatabaseReference(database, path.isEmpty() ? sub : (sub.isEmpty() ? path : path + "/" + sub));
    }

    /** A child with a new, time-ordered unique key (8 time characters and 12 random ones). */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        // Random characters are drawn fresh on every call, whereas Firebase increments the
        // previous ones within the same millisecond so keys stay in order.
        for (int i = 8; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        }
        return child(new String(key));
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        if (path.isEmpty()) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        synchronized (database.values) {
            if (value == null) {
                database.values.remove(path);
            } else {
                database.values.put(path, value);
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * The value is delivered once, as it was at registration, and later setValue calls never reach
     * the listener; Firebase calls onDataChange again on every change, and an empty path gives a
     * snapshot with a null value rather than onCancelled.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(listener);
        }
        final Object value;
        synchronized (database.values) {
            value = database.values.get(path);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isRegistered(listener)) {
                    return;
                }
                if (value != null) {
                    listener.onDataChange(new DataSnapshot(value));
                } else {
                    listener.onCancelled(new DatabaseError(DatabaseError.DISCONNECTED,
                            "No database server is available; nothing stored at " + path));
                }
            }
        });
        return listener;
    }

    /** Stops the listener from getting anything more (wherever it was added). */
    public void removeEventListener(ValueEventListener listener) {
        synchronized (LISTENERS) {
            while (LISTENERS.remove(listener)) {
                // every registration of it
            }
        }
    }

    private static boolean isRegistered(ValueEventListener listener) {
        synchronized (LISTENERS) {
            return LISTENERS.contains(listener);
        }
    }
}
