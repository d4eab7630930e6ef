// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId, firebase-iid), whose
// token comes from Google Play services, which the host lacks. Written from this project's calls:
// getInstance, getInstanceId. The token is made once per installation (a random UUID kept in the
// app's preferences) and handed over through a completed Play-services Task.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** This installation's token, made on the first call and kept. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        String kept = token;
        return Tasks.forResult(() -> kept);
    }
}
