// Stand-in for Firebase Realtime Database (com.google.firebase.database.ValueEventListener, firebase-database,
// not served). Written from this project's calls.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
