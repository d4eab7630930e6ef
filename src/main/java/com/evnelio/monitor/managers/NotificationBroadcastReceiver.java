/*
 * Broadcast receiver whose onReceive reads the action of the incoming intent.
 */
package com.evnelio.monitor.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    }
}
