/*
 * Turns geofence enter and exit events from Google Play services into a user notification.
 * onReceive parses the event from the intent, drops errors and any other transition, then passes
 * the transition code to showNotification, which makes sure the channel exists before posting.
 */
package com.evnelio.homeautomation.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import com.google.android.gms.location.GeofencingEvent;
import res.DrawableRes;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Registers the high-importance channel that showNotification posts to. This is only needed on
     * Android 8.0 (API 26) and later, where a notification without a registered channel is not
     * shown.
     */
    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("geofenceBroadcastReceiver", "geofenceBroadcastReceiver", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("geofenceBroadcastReceiver");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    private void showNotification(Context context, int transition) {
        createChannel(context);

        // onReceive only passes 1 or 2, so the empty default text is not reached from there.
        String content = "";
        switch (transition) {
            // enter
            case 1: {
                content = "WELCOME!!!";
            }
            break;
            // exit
            case 2: {
                content = "BYE!!!";
            }
            break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "geofenceBroadcastReceiver")
                .setSmallIcon(DrawableRes.icon)
                .setContentText(content)
                .setPriority(1);

        // The fixed id 1 makes each new event replace the previous notification instead of
        // stacking.
        NotificationManagerCompat.from(context).notify(1, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e("Geofence", "" + geofencingEvent.getErrorCode());
            return;
        }
        // Codes follow the GeofencingEvent transition constants, where 1 is enter and 2 is exit,
        // so dwell events (4) are logged and dropped.
        int transition = geofencingEvent.getGeofenceTransition();
        if (transition != 1 && transition != 2) {
            Log.e("Geofence", "error");
            return;
        }
        List triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        showNotification(context, transition);
        Log.i("Geofence", "Hi! " + transition + " trigger = " + triggeringGeofences.get(0));
    }

}
