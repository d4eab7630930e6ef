/*
 * Builds a geofence transition intent the way Play services packs it, with the transition as an
 * int extra and each fence as a marshalled Parcel byte array, and broadcasts it straight to
 * GeofenceBroadcastReceiver. The test first sends an enter event that also carries a
 * gms_error_code extra and checks that no notification appears. It then sends a plain enter event
 * and checks the text and channel of notification 1. The main looper is idled after each broadcast
 * so the receiver has run before the shadow NotificationManager is read.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnelio.homeautomation.receivers.GeofenceBroadcastReceiver;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * A geofence event reaches GeofenceBroadcastReceiver (the receiver GeofenceManager's
 * PendingIntent names). Creating and listing a location automation is left out: its radius and
 * position come only from the Google map (AddLocationAutomationActivity.onMapReady), which never
 * calls back on this host without Google Play services.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAutomationTest {

    /** The event as Play services delivers it for GeofenceManager's fence "0" (GeofencingEvent's extras). */
    private static Intent event(Application app, int transition) {
        // Request id "0" and a 150 m circle; -1 as the expiration duration means the fence never
        // expires.
        Geofence fence = new Geofence.Builder().setRequestId("0").setCircularRegion(48.137, 11.575, 150f)
                .setExpirationDuration(-1L).setTransitionTypes(transition).build();
        // Writing the fence into a Parcel and marshalling it yields the byte form the
        // geofence-list extra holds. The parcel is recycled only after its bytes have been copied
        // out.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        return new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    @Test
    public void enterEventShowsNotificationAndErrorEventNone() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The error-flagged event is sent while nothing has been posted yet, so an empty
        // notification list proves that this event produced nothing.
        app.sendBroadcast(event(app, Geofence.GEOFENCE_TRANSITION_ENTER).putExtra("gms_error_code", 1000));
        ShadowLooper.idleMainLooper();
        assertTrue("an error event shows nothing", shadowOf(notifications).getAllNotifications().isEmpty());

        app.sendBroadcast(event(app, Geofence.GEOFENCE_TRANSITION_ENTER));
        ShadowLooper.idleMainLooper();
        // getNotification(1) returns null if nothing was posted under id 1, which would fail on
        // the next line rather than in an assertion.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("WELCOME!!!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("geofenceBroadcastReceiver", shown.getChannelId());
    }
}
