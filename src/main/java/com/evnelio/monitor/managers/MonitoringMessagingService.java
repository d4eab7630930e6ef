/*
 * Firebase messaging entry point. Each incoming message has its data payload and notification body
 * logged. Notification channels are then created on Android O and later, and the message is shown
 * through FcmNotifications with SiteListActivity as its target.
 */
package com.evnelio.monitor.managers;

import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evnelio.monitor.ui.SiteListActivity;

import app.ui.FcmNotifications;

public class MonitoringMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            Log.d("messaging" , "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("messaging" , "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // On O and later a notification needs its channel to exist, so the channels are created on
        // every message before showNotification runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FcmNotifications.createNotificationChannels(this);
        }

        String messageCategory = remoteMessage.getData().get("category");
        if (messageCategory == null) {
            messageCategory = "";
        }
        switch (messageCategory) {
            default:
        }
        FcmNotifications.showNotification(this, remoteMessage, SiteListActivity.class);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

    }
}
