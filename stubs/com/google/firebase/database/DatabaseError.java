// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseError, firebase-database,
// not served). Given to ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {

    public static final int DISCONNECTED = -4;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
