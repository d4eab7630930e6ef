// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase, firebase-database,
// not served). Written from this project's calls: getInstance, getReference(), getReference(path).
// There is no database server: values written are kept in memory in this process only.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Values written through setValue, by path ("a/b/c"). */
    final Map<String, Object> values = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }
}
