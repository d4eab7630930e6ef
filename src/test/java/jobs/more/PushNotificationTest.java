/*
 * Checks how MonitoringMessagingService turns a push data message into a notification. receive
 * sets up the service, hands it one RemoteMessage and requires exactly one posted notification.
 * The tests then inspect that notification: its text with placeholders filled from the param
 * fields, its channel, and the intent saved in its content PendingIntent for a plain message, a
 * web link and a non-web link.
 */
package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.evnelio.monitor.managers.MonitoringMessagingService;
import com.evnelio.monitor.ui.SiteListActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push message received by the app's messaging service is posted as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Robolectric gives each test a fresh environment, so exactly one notification means this
     * message posted it.
     */
    private Notification receive(RemoteMessage message) {
        Application app = RuntimeEnvironment.getApplication();
        MonitoringMessagingService service = Robolectric.setupService(MonitoringMessagingService.class);
        service.onMessageReceived(message);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void messageIsPostedWithItsTextAndOpensTheSiteListOnTap() {
        // As the asserts show, titleParams fills {0} of the title, and bodyParams split at ';'
        // fills {0} with "Inverter 1" and {1} with "3" in the body.
        Notification n = receive(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title", "Site {0} is offline")
                .addData("titleParams", "Berg Residence")
                .addData("body", "{0} has not reported for {1} hours")
                .addData("bodyParams", "Inverter 1;3")
                .build());

        assertEquals("system_notification_channel_id", n.getChannelId());
        // The channel must exist in the manager, not only be named on the notification.
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("system_notification_channel_id"));
        assertEquals("Site Berg Residence is offline", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Inverter 1 has not reported for 3 hours", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SiteListActivity.class.getName(), tap.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK | CLEAR_TASK, so a tap starts the list in a fresh
        // task and no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.getFlags());
    }

    @Test
    public void aWebLinkOpensTheLink() {
        Notification web = receive(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title", "News").addData("link", "https://www.example.com/news").build());
        // An https link makes the tap an ACTION_VIEW of that URI.
        Intent tap = shadowOf(web.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://www.example.com/news"), tap.getData());
    }

    @Test
    public void aNonWebLinkKeepsTheSiteListAsTheTapTarget() {
        Notification other = receive(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title", "News").addData("link", "market://details?id=x").build());
        // A market link does not become the tap target; the tap still opens the site list.
        assertEquals(SiteListActivity.class.getName(),
                shadowOf(other.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
