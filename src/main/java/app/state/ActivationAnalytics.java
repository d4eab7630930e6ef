/*
 * Records timing analytics for two kinds of operation, an activation state change and an API call,
 * and writes each finished event to the Firebase Realtime Database under
 * HAactionsV2/siteId/userName/pushKey. A start method builds and fills an AnalyticsEvent and
 * stamps startedAt. The matching report method computes the duration, pushes the event and clears
 * it. Both flows share the single startedAt field, so starting one flow resets the start time that
 * reportApiCall will use.
 */
package app.state;

import android.content.Context;
import android.util.Pair;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evnelio.common.utils.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.analytics.AnalyticsEvent;
import app.dashboard.charts3.LocaleProvider;

public class ActivationAnalytics {

    private static ActivationAnalytics instance;

    private AnalyticsEvent activationEvent;
    private AnalyticsEvent apiEvent;
    /**
     * Epoch milliseconds shared by both flows; reportApiCall measures from it,
     * reportActivationState does not.
     */
    private long startedAt;

    public static synchronized ActivationAnalytics getInstance() {
        if (instance == null) {
            instance = new ActivationAnalytics();
        }
        return instance;
    }

    /**
     * startTime holds only the day as dd/MM/yyyy in GMT, so events started at different hours of
     * one GMT day share the same value.
     */
    private void populateEvent(AnalyticsEvent event, Context context, long siteId, String deviceName, String api) {
        final String user = LocaleProvider.getInstance().getUserName(context);
        event.setUserName(user);
        event.siteId = siteId;
        event.deviceName = deviceName;
        event.api = api;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date today = Calendar.getInstance().getTime();
        String startTime = dateFormat.format(today);
        event.startTime = startTime;
    }

    public void clearActivationEvent() {
        this.activationEvent = null;
    }

    public void startActivationState(Context context, long siteId, String action, String deviceName) {
        this.startedAt = System.currentTimeMillis();

        this.activationEvent = new AnalyticsEvent();
        // A fixed label takes the api slot, separating activation events from API events stored
        // under the same path.
        populateEvent(this.activationEvent, context, siteId, deviceName, "Activation State Change");
        this.activationEvent.action = action;
    }

    public void startApiCall(Context context, long siteId, String deviceName, String api) {
        this.startedAt = System.currentTimeMillis();

        this.apiEvent = new AnalyticsEvent();
        populateEvent(this.apiEvent, context, siteId, deviceName, api);
    }

    public void startApiCallForDevice(Context context, Long siteId, String api) {
        startApiCall(context, siteId, null, api);
    }

    public void reportActivationState(Pair<Long, String> data) {
        try {
            DatabaseReference firebase = FirebaseDatabase.getInstance().getReference("HAactionsV2");
            // Duration runs from the caller-supplied start in data.first; e.g. data.first 1000 and
            // a current time of 3500 gives 2500 ms.
            activationEvent.duration = System.currentTimeMillis() - data.first;
            String uuid = firebase.push().getKey();
            firebase.child(String.valueOf(activationEvent.siteId)).child(activationEvent.getUserName()).child(uuid).setValue(activationEvent);
            // Cleared only on success; after an exception the event stays set and
            // isActivationInProgress keeps returning true.
            activationEvent = null;
        } catch (Exception e) {
            FileLogger.logDebug("failed to send firebase HA - reportActivationStateAnalytics: " + e.getMessage());
        }
    }

    public void reportApiCall() {
        if (apiEvent == null) {
            return;
        }
        try {
            DatabaseReference firebase = FirebaseDatabase.getInstance().getReference("HAactionsV2");
            apiEvent.duration = System.currentTimeMillis() - startedAt;
            String uuid = firebase.push().getKey();
            firebase.child(String.valueOf(apiEvent.siteId)).child(apiEvent.getUserName()).child(uuid).setValue(apiEvent);
            apiEvent = null;
        } catch (Exception e) {
            FileLogger.logDebug("failed to send firebase HA - reportApiAnalytics: " + e.getMessage());
            // Unlike the activation path, the event is dropped on failure as well.
            apiEvent = null;
        }
    }

    public boolean isActivationInProgress() {
        return activationEvent != null;
    }
}
