/*
 * Covers what the site list shows for four kinds of fixture account: many sites, one site, a
 * limited one-site account and a pending account. Each test logs in through Await.loggedIn, builds
 * SiteListActivity from the returned intent, then waits on the list or limitation views, or on a
 * started SiteDetailActivity. AccountLimitState is a process-wide singleton, so endLimitation
 * clears both of its flags after every test. Without that, a limited or pending state would carry
 * into the next test.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evnelio.common.models.SolarField;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.dashboard.charts3.TranslationManager;
import core.AccountLimitState;

/**
 * Site list: the account's sites by name; a one-site account opens its site directly, unless the
 * account is limited or pending (then the limitation message shows instead; a pending one can resend its
 * registration e-mail from it).
 */
@RunWith(RobolectricTestRunner.class)
public class SiteListTest {

    @Test
    @Config(qualifiers = "h2000dp") // tall enough for all five rows
    public void listShowsTheAccountsSitesByName() throws Exception {
        Intent intent = Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();

        List<String> expected = Arrays.asList("Berg Barn Roof", "Berg Residence", "Harbor Workshop", "Lakeside Cabin", "Mesa Vista Ranch");
        // Rows load asynchronously, so the wait looks for all five names before their order is
        // checked.
        Await.until("5 sites shown", () -> Await.texts(list.findViewById(R.id.site_list)).containsAll(expected));
        List<String> shown = Await.texts(list.findViewById(R.id.site_list));
        // retainAll drops any other text in the list but keeps the order. The comparison therefore
        // checks both which names appear and that they are in alphabetical order.
        shown.retainAll(expected);
        assertEquals(expected, shown);
        assertFalse(list.isFinishing());
        // A many-site account must not jump to a detail screen, which the absence of any recorded
        // SiteDetailActivity start confirms.
        assertNull(Await.started(SiteDetailActivity.class));
    }

    @Test
    public void oneSiteAccountOpensItsSiteDirectly() throws Exception {
        Intent intent = Await.loggedIn("tom.riley@example.com", "Riley#77", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();

        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] detail = new Intent[1];
        Await.until("site detail started", () -> (detail[0] = Await.started(SiteDetailActivity.class)) != null);
        SolarField site = detail[0].getParcelableExtra("solar_field");
        assertNotNull(site);
        assertEquals(2005L, site.getSiteId());
        // Besides the site, the detail intent carries arg_single_site_mode. The list also finishes
        // itself, so it is not left under the detail screen.
        assertTrue(detail[0].getBooleanExtra("arg_single_site_mode", false));
        assertTrue(list.isFinishing());
    }

    @Test
    public void limitedOneSiteAccountShowsTheLimitationInsteadOfTheSite() throws Exception {
        Intent intent = Await.loggedIn("lena.vogt@example.com", "Vogt!2025", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();

        String message = TranslationManager.getInstance().translate("API_LMS_Limited_Account_Message");
        // Both the limitation message and the site row are required. The site is still listed;
        // only the automatic opening is held back.
        Await.until("limitation and the site shown", () -> Await.texts(list.findViewById(R.id.limitation_view)).contains(message)
                && Await.texts(list.findViewById(R.id.site_list)).contains("Berg Barn Roof"));
        // Checked after the wait, so the list already had its data and still did not open the
        // detail screen.
        assertNull(Await.started(SiteDetailActivity.class));
        assertFalse(list.isFinishing());
    }

    @Test
    public void pendingAccountResendsTheRegistrationEmail() throws Exception {
        Intent intent = Await.loggedIn("paul.weber@example.com", "Weber#2025", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();

        TranslationManager t = TranslationManager.getInstance();
        Await.until("pending message and resend button shown", () -> Await.texts(list.findViewById(R.id.limitation_view)).containsAll(
                Arrays.asList(t.translate("API_LMS_Pending_Account_Message"), t.translate("API_LMS_Resend_Registration_Request_Message"))));
        list.findViewById(R.id.resend_registration_request_button).performClick();
        // The resend answer arrives asynchronously and success shows as a toast, so the wait
        // compares the translated text with the latest toast.
        Await.until("resend confirmed", () -> t.translate("API_LMS_Resend_Succeeded_Message").equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void endLimitation() {
        AccountLimitState.getInstance().setLimitedAccount(false);
        AccountLimitState.getInstance().setPendingApprovalAccount(false);
    }
}
