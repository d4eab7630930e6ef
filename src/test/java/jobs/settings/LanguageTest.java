/*
 * Follows a language change from the settings screen to the server. openSettings reaches
 * SettingsActivity, and the locale row opens LocaleListActivity for a result. The picked locale is
 * handed back with receiveResult, as the system would deliver it. The test then checks the
 * relabelled texts, the locale LocaleProvider saved on the device, and, through userDetails, the
 * locale the server holds for the session. startedForResult scans the start-for-result records
 * Robolectric kept for the settings activity, and userDetails reuses the app's session cookies for
 * a direct HTTP request.
 */
package jobs.settings;

import jobs.session.Await;
import jobs.session.SettingsTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelio.common.ui.activities.LocaleListActivity;
import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.SettingsActivity;
import com.solaregde.apps.monitoring.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.Cookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;
import server.StandInServer;

/**
 * Language: Settings (from the site list) shows the current language; picking German in the
 * locale list saves it at the server and on the device and reloads the texts in German.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void pickingGermanSavesItAndReloadsTheTexts() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        TextView label = settings.findViewById(R.id.lbl_settings_locale);
        TextView active = settings.findViewById(R.id.settings_active_locale);
        // The screen starts in US English. These same label views are checked again after the
        // switch.
        assertEquals("Language", label.getText().toString());
        assertEquals("English (United States)", active.getText().toString());

        // the locale list opens once GET i18n/localelist has answered
        settings.findViewById(R.id.locale_wrapper).performClick();
        // A one-element array so the wait's lambda can keep the matching start record it found.
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        Await.until("locale list started", () -> (opened[0] = startedForResult(settings, LocaleListActivity.class)) != null);
        // The request code has to be the one the settings screen used. receiveResult below matches
        // the request by this record's intent.
        assertEquals(10, opened[0].requestCode);
        LocaleListActivity locales = Robolectric.buildActivity(LocaleListActivity.class, opened[0].intent).setup().get();

        ListView rows = locales.findViewById(R.id.locale_list);
        // Row index of German in the list; the name assertion guards it before the click.
        int german = 1;
        assertEquals("Deutsch (Deutschland)", ((TextView) rows.getChildAt(german).findViewById(R.id.row_locale_name)).getText().toString());
        rows.getChildAt(german).findViewById(R.id.row_locale).performClick();
        // The list hands back its choice only on back, as RESULT_OK with the locale code in
        // key_chosen_locale.
        locales.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(locales).getResultCode());
        Intent chosen = shadowOf(locales).getResultIntent();
        assertEquals("de_DE", chosen.getStringExtra("key_chosen_locale"));

        // The two activities were built separately, so the list's result is passed to the settings
        // screen explicitly through its shadow.
        shadowOf(settings).receiveResult(opened[0].intent, Activity.RESULT_OK, chosen);
        // Waits on the label because the texts reload asynchronously after the result. Once it
        // reads German, the other labels are checked without waiting.
        Await.until("German texts shown", () -> "Sprache".equals(label.getText().toString()));
        assertEquals("de_DE", LocaleProvider.getInstance().getSavedLocale(MonitorApplication.getInstance()));
        assertEquals("Einheiten", ((TextView) settings.findViewById(R.id.lbl_settings_temperature)).getText().toString());
        assertEquals("Deutsch (Deutschland)", active.getText().toString());
        // Asks the server directly, so this shows the choice reached the server and not only the
        // device.
        Await.until("locale saved at the server", () -> userDetails().contains("<locale>de_DE</locale>"));

        settings.onBackPressed();
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("settingsChanged", false));
    }

    /** The next activity the given one started for a result whose class is the given one, or null. */
    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> activity) {
        ShadowActivity.IntentForResult next;
        // Each call consumes one recorded start and discards non-matching ones, so a later call
        // will not see them again.
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (activity.getName().equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The server's user details for the app's session (GET user/details). */
    private static String userDetails() {
        try {
            StringBuilder cookies = new StringBuilder();
            // Builds a Cookie header with "name=value; " per stored cookie; two cookies a and b
            // give "a=1; b=2; ".
            for (Cookie cookie : SessionCookieStore.getInstance().loadCookies(RuntimeEnvironment.getApplication())) {
                cookies.append(cookie.name()).append('=').append(cookie.value()).append("; ");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.mainApiUrl() + "user/details").openConnection();
            c.setRequestProperty("Cookie", cookies.toString());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure yields an empty string. It does not contain the locale, so the waiting
            // check simply fails that round.
            return "";
        }
    }
}
