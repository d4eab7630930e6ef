/*
 * Follows a weather-guard activation for site 2005 from the server to the app and back. The guard
 * is activated through the API, and the matching data push is fed straight into
 * MonitoringMessagingService.onMessageReceived. The saved intent of the resulting notification
 * launches SiteListActivity, which starts SiteDetailActivity. Its tabs are then selected until the
 * smart-home fragment exists, and opening that fragment's storage page shows the dialog. The
 * dialog's negative button must switch the server's charging initiator from WEATHER_GUARD back to
 * MOBILE, and storageJson is polled to see that.
 */
package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnelio.monitor.managers.MonitoringMessagingService;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.HomeAutomationApiClient;
import api.HomeAutomationClient;
import app.selrero.HomeAutomationFragment;
import app.selrero.StorageFragment;
import jobs.session.Await;

/**
 * Weather guard: the push telling that the weather guard was activated, as the messaging service
 * receives it, opens (through its notification, the site list and the site) the storage page's dialog,
 * whose cancel cancels the activation on the server. (The toggle rows are the homeowner package's only.)
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherGuardTest {

    /**
     * The site id is used for the API calls and as the push's siteId, so the notification leads to
     * the same site.
     */
    private static final long RILEY = 2005L;

    @Test
    public void activationPushOpensTheDialogAndItsCancelEndsTheWeatherGuard() throws Exception {
        // Logs in and waits until SiteListActivity is showing.
        Await.loggedIn("tom.riley@example.com", "Riley#77", SiteListActivity.class);
        // The server activated the weather guard of Riley Home (enabled in the seed) for a storm alert.
        HomeAutomationClient.getInstance2().getWeatherGuardApi().activateWeatherGuard(RILEY, "storm-17", "NWS").execute();
        // The activation is confirmed on the server before the push, so the final check sees a
        // real change.
        assertTrue(storageJson(), storageJson().contains("\"chargingInitiator\":\"WEATHER_GUARD\""));

        // Robolectric creates the service, and the message is built with its data payload alone,
        // as the service receives it.
        Robolectric.setupService(MonitoringMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("category", "ad18f8c0-660d-4ac2-b4c2-c9e82fa44f20")
                .addData("title", "Weather guard activated").addData("siteId", String.valueOf(RILEY))
                .addData("alertId", "storm-17").addData("alertSource", "NWS")
                .addData("alertDescription", "Severe thunderstorm warning").build());
        // The first posted notification; launching SiteListActivity with its content intent's
        // saved intent has the same effect as tapping it.
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Robolectric.buildActivity(SiteListActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        Intent[] detail = new Intent[1];
        // The site list opens the site on its own, and Await.started captures the intent it
        // started.
        Await.until("the one site opened", () -> (detail[0] = Await.started(SiteDetailActivity.class)) != null);
        SiteDetailActivity site = Robolectric.buildActivity(SiteDetailActivity.class, detail[0]).setup().get();
        HomeAutomationFragment[] home = new HomeAutomationFragment[1];
        // The smart-home fragment appears only after its tab has been selected and its view has
        // been created.
        Await.until("smart-home tab", () -> (home[0] = smartHomeTab(site)) != null && home[0].getView() != null);
        Home.page(home[0], StorageFragment.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString().contains("Severe thunderstorm warning"));
        // The negative button cancels the activation, which the server shows by recording MOBILE
        // as the initiator.
        dialog.findViewById(R.id.dialogNegativeButton).performClick();
        assertTrue("cancelled on the server", Home.waitFor(() -> storageJson().contains("\"chargingInitiator\":\"MOBILE\"")));
    }

    /** Selects the site's tabs in turn until the smart-home one is there. */
    private static HomeAutomationFragment smartHomeTab(SiteDetailActivity site) {
        // The tab layout is checked on every pass. The first HomeAutomationFragment found after
        // selecting tab i is returned, and null makes Await.until poll again.
        for (int i = 0; site.getTabLayout() != null && i < site.getTabLayout().getTabCount(); i++) {
            site.getTabLayout().getTabAt(i).select();
            for (Fragment f : site.getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeAutomationFragment) {
                    return (HomeAutomationFragment) f;
                }
            }
        }
        return null;
    }

    private static String storageJson() {
        try {
            // The same synchronous read as StorageTest.storageJson, but for site 2005.
            return new Gson().toJson(HomeAutomationApiClient.getInstance3().getApiService().getStorage(RILEY).execute().body());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
