/*
 * Sets up the app's notification channels, keeps the last reported push-token record in a private
 * preferences file, and turns incoming Firebase messages into system notifications.
 * syncDeviceToken asks Firebase for the current instance token and builds a record from the app
 * label, OS release, trimmed app version and time zone. It hands that record to the caller only
 * when it differs from the stored one. storeTokenInfo writes the record that the next sync
 * compares against, and readStoredTokenInfo hands it over once and then wipes the file.
 * showNotification builds each notification from the message's data payload, localizing title and
 * body through TranslationManager.
 */
package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import core.AppContextHolder;
import core.ColorIds;
import res.DrawableRes;
import app.dashboard.charts3.DynamicTokenStore;
import app.dashboard.charts3.TranslationManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.evnelio.common.models.FCMPostTokenInfoRequest;

import com.google.gson.Gson;

import java.util.TimeZone;

import com.google.android.gms.tasks.OnSuccessListener;

public class FcmNotifications {
    /**
     * Fallback notification id for messages without a collapse key. It is shared by all calls,
     * starts at 0 in each process and grows by one per such message, so these notifications stack
     * instead of replacing each other.
     */
    protected static int nextNotificationId = 0;

    /**
     * Channels exist only from API 26, so older devices skip this entirely. Creating a channel
     * whose id already exists keeps the user's changed settings, so calling this on every start is
     * harmless.
     */
    public static void createNotificationChannels(Context context) {
        // Create notification channels for Oreo and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "System notifications";
            String channelName = "system_notification_channel_id";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel systemChannel = new NotificationChannel(channelName, name, importance);

            CharSequence fcmName = "From Acme";
            String fcmChannelName = "from_evnelio_channel_id";
            int fcmImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel fcmChannel = new NotificationChannel(fcmChannelName, fcmName, fcmImportance);

            CharSequence alertsName = "Alerts and errors";
            String alertsChannelName = "alerts_notification_channel_id";
            int alertsImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel alertsChannel = new NotificationChannel(alertsChannelName, alertsName, alertsImportance);

            // The ids given here must match the ids the builders pass. showNotification posts to
            // system_notification_channel_id, so renaming that id here would leave its
            // notifications without a channel on API 26 and above.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(systemChannel);
            notificationManager.createNotificationChannel(fcmChannel);
            notificationManager.createNotificationChannel(alertsChannel);
        }
    }

    /**
     * Delivers the stored token record at most once. The callback runs only when a record exists
     * and the callback is non-null. Either way the whole "fcm_sp" file is cleared afterwards, so
     * the next syncDeviceToken sees no stored record and reports the token as new.
     */
    public static void readStoredTokenInfo(Context mContext, TokenInfoCallback callback) {
        Gson jsonConverter = new Gson();
        SharedPreferences prefs = mContext.getSharedPreferences("fcm_sp", Context.MODE_PRIVATE);
        String registeredTokenInfoString = prefs.getString("fcm_token_info", null);
        if (registeredTokenInfoString != null && callback != null) {
            callback.accept(jsonConverter.fromJson(registeredTokenInfoString, FCMPostTokenInfoRequest.class));
        }

        // Clean the storage
        prefs.edit().clear().commit();
    }

    /**
     * Maps the package name to the label sent with the token record. Any package not listed yields
     * "Unknown".
     */
    private static String resolveAppName(Context context) {
        switch (context.getPackageName()) {
            case "com.solaregde.apps.monitoring":
                return "Monitoring";
            case "com.evnelio.homeowner":	
                return "MyEvneLio";
            case "com.developica.evnelio.mapper":
                return "Mapper";
            case "com.evnelio.apps.activator":
                return "SetApp";
            default:
                return "Unknown";
        }
    }

    /**
     * Uses the same package mapping as resolveAppName to pick the small status-bar icon. Any
     * unlisted package falls back to the monitoring icon.
     */
    protected static int getNotificationIcon(Context context) {
        switch (context.getPackageName()) {
            case "com.solaregde.apps.monitoring":
                return DrawableRes.ic_notification_monitoring;
            case "com.evnelio.homeowner":	
                return DrawableRes.ic_notification_homeowner;
            case "com.developica.evnelio.mapper":
                return DrawableRes.ic_notification_mapper;
            case "com.evnelio.apps.activator":
                return DrawableRes.ic_notification_activator;
            default:
                return DrawableRes.ic_notification_monitoring;
        }
    }
    /**
     * All work runs asynchronously inside the success listener, so the callback is never called
     * synchronously. Only a successful token lookup continues; on failure neither the callback nor
     * the dynamic-property fetch runs.
     */
    public static void syncDeviceToken(Context context, TokenSyncCallback callback) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                Gson jsonConverter = new Gson();
                SharedPreferences prefs = context.getSharedPreferences("fcm_sp", Context.MODE_PRIVATE);
                String registeredTokenInfoString = prefs.getString("fcm_token_info", null);
                FCMPostTokenInfoRequest storedToken = null;
                if (registeredTokenInfoString != null) {
                    storedToken =
                            jsonConverter.fromJson(registeredTokenInfoString, FCMPostTokenInfoRequest.class);
                }

                String appLabel = getAppLabel(context);
                String deviceToken = instanceIdResult.getToken();
                String osVersion = Build.VERSION.RELEASE;
                String applicationVersion = "Unknown";
                try {
                    applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    String[] versionComponents = applicationVersion.split("\\.");
                    applicationVersion = versionComponents[0] + "." + versionComponents[1] + "." + versionComponents[2];
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String timezone = TimeZone.getDefault().getID();
                // The previous-token slot starts as null and is filled below only when the token
                // string itself changed. The whole record is compared with the stored one through
                // FCMPostTokenInfoRequest.equals.
                FCMPostTokenInfoRequest deviceTokenInfo = new FCMPostTokenInfoRequest(appLabel, deviceToken, null, osVersion, applicationVersion, timezone);

                // if token has not changed - do nothing
                boolean sendTokenToServer = true;
                if (storedToken != null && deviceTokenInfo.equals(storedToken)) {
                    sendTokenToServer = false;
                }
                if (sendTokenToServer) {
                    // Example: stored token "A" and new token "B" give previousToken "A". If only
                    // the time zone or app version changed, the token strings match and
                    // previousToken stays null.
                    if (storedToken != null && !deviceTokenInfo.getDeviceToken().equals(storedToken.getDeviceToken())) {
                        deviceTokenInfo.setPreviousToken(storedToken.getDeviceToken());
                    }

                    // Nothing here persists the new record. Unless the caller later passes it to
                    // storeTokenInfo, the next sync still compares against the old record and
                    // reports again.
                    if (callback != null) {
                        callback.accept(deviceTokenInfo);
                    }
                }
                // Runs on every successful lookup, whether or not the token changed. It uses the
                // app-wide context from AppContextHolder rather than the context passed in.
                DynamicTokenStore.getInstance().fetchDynamicProperties(AppContextHolder.getInstance().getContext(), deviceToken);
            }
        });
    }

    /**
     * Overwrites the single "fcm_token_info" key with the record's JSON. commit writes
     * synchronously, so a syncDeviceToken started after this returns sees the new record.
     */
    public static void storeTokenInfo(Context context, FCMPostTokenInfoRequest deviceTokenInfo) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("fcm_sp", Context.MODE_PRIVATE).edit();

        String registeredTokenInfoString = new Gson().toJson(deviceTokenInfo);

        prefs.putString("fcm_token_info", registeredTokenInfoString);
        prefs.commit();
    }

    /**
     * Params are semicolon-separated, e.g. "5;kWh" becomes {"5", "kWh"} as format arguments. Null
     * content or params become "", and "".split(";") yields a one-element array holding "".
     */
    public static String localizeWithParams(String content, String params) {
        if (content == null) {
            content = "";
        }
        if (params == null) {
            params = "";
        }
        String[] paramsArray = params.split(";");
        String localizedContent = TranslationManager.getInstance().format(content, paramsArray);
        return localizedContent;
    }

    /**
     * Reads only the data payload keys title, body, titleParams and bodyParams, not the message's
     * notification block. A missing key reaches localizeWithParams as null and is treated as an
     * empty string.
     */
    protected static void applyNotificationContent(NotificationCompat.Builder notificationBuilder, RemoteMessage fcmNotification) {
        String title = (String) fcmNotification.getData().get("title");
        String content = (String) fcmNotification.getData().get("body");
        String titleParams = (String) fcmNotification.getData().get("titleParams");
        String contentParams = (String) fcmNotification.getData().get("bodyParams");
        String localizedTitle = localizeWithParams(title, titleParams);
        String localizedContent = localizeWithParams(content, contentParams);
        notificationBuilder.setContentTitle(localizedTitle);
        // The same localized body goes to both the collapsed text and the BigTextStyle below.
        notificationBuilder.setContentText(localizedContent);
        // This ensures that the notification will not fold up
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(localizedContent));
    }
    /**
     * Messages sharing a collapse key get the same id from its hashCode, so a newer one replaces
     * the older notification. The id doubles as the PendingIntent request code, and
     * FLAG_UPDATE_CURRENT then swaps the stored "remote_message" extra for the newest message.
     */
    public static void showNotification(Context context, RemoteMessage fcmNotification, Class activityClass) {
        String tag = fcmNotification.getCollapseKey();
        Intent fallbackIntent = new Intent(context, activityClass);
        fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fallbackIntent.putExtra("remote_message", fcmNotification);
        int notificationId = tag != null ? tag.hashCode() : nextNotificationId++;
        PendingIntent fallbackPendingIntent = PendingIntent.getActivity(context, notificationId, fallbackIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Every message goes to the system channel, even though createNotificationChannels also
        // creates two other channels.
        String channelId = "system_notification_channel_id";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(FcmNotifications.getNotificationIcon(context))
                        .setContentIntent(fallbackPendingIntent)
                        .setColor(context.getResources().getColor(ColorIds.notification_accent))
                        .setAutoCancel(true)
                        .setPriority(1)
                        .setDefaults(-1);
        applyNotificationContent(notificationBuilder, fcmNotification);
        // TTL is in seconds and setTimeoutAfter takes milliseconds, e.g. 3600 becomes 3,600,000
        // ms. A TTL of 0 sets no timeout.
        if (fcmNotification.getTtl() != 0)
            notificationBuilder.setTimeoutAfter(fcmNotification.getTtl()*1000);
        // Only an http or https "link" replaces the activity intent with an ACTION_VIEW intent for
        // that URL. Any other link value keeps the fallback activity intent.
        if (fcmNotification.getData() != null && fcmNotification.getData().containsKey("link") && URLUtil.isNetworkUrl(fcmNotification.getData().get("link"))) {
            Uri uri = Uri.parse(fcmNotification.getData().get("link"));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fcmNotification.getData().get("link")));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Thin wrapper over resolveAppName that the token sync uses as the app label.
     */
    static String getAppLabel(Context context) {
        String appLabel = resolveAppName(context);
        return appLabel;
    }

    /**
     * Receives the stored record from readStoredTokenInfo just before the storage is cleared.
     */
    public interface TokenInfoCallback {
        void accept(FCMPostTokenInfoRequest tokenInfo);
    }
    /**
     * Receives a token record only when syncDeviceToken finds it changed or finds none stored.
     */
    public interface TokenSyncCallback {
        void accept(FCMPostTokenInfoRequest tokenInfo);
    }

}
