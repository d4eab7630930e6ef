/*
 * Shared steps for the site tests: logIn drives the real login screen, site picks a SolarField
 * from the site list call, and openSite builds SiteDetailActivity from the intent SiteListActivity
 * itself starts. The app's network answers arrive on the main looper, so every wait goes through
 * waitFor, which idles that looper and polls a condition until it holds or time runs out. started
 * drains Robolectric's started-activity queue to find the next intent of one class. The view
 * helpers texts, shownChart and production read only what is VISIBLE. The clock logIn fixes on
 * StandInServer is released by systemClock after each test.
 */
package jobs.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.monitor.views.TabsPagerAdapter;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.evnelio.monitor.ui.SiteDetailFragment;
import com.evnelio.monitor.ui.SiteListActivity;
import com.github.mikephil.charting.charts.Chart;
import com.solaregde.apps.monitoring.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServerSettings;
import server.StandInServer;

/** Test path into a site: log in as a user does, take a site from the app's own list call, open it as the list does. */
public final class SiteSession {

    public static final String ANNA = "anna.berg@example.com";
    public static final String ANNA_PASSWORD = "Sunny#2024";

    private SiteSession() {
    }

    /**
     * Logs in through LoginActivity (typing and tapping "Log in") and waits until it moves on to the site list; returns the intent that starts the site list.
     * The stand-in's clock is set to 03:00 UTC today, so that the European sites' day is the tests' UTC date (late in
     * the UTC evening it is already tomorrow in Berlin); tests put it back with {@link #systemClock()}.
     */
    public static Intent logIn(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before anything in this test can share a site image, so FileProvider reads this
        // test's directories afresh.
        forgetFileProviderRoots();
        // Done before the login screen is built, so its first calls already go to the
        // StandInServer.
        AppServerSettings.pointAppAtStandIn(app);
        // The clock is fixed at 03:00 UTC on today's UTC date; at 23:30 UTC the system clock would
        // already be the next day in Berlin, whereas 03:00 UTC is 04:00 or 05:00 there on the same
        // date.
        StandInServer.setClock(Clock.fixed(LocalDate.now(ZoneOffset.UTC).atTime(3, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the login screen finish the start-up work it posted to the main looper before the
        // fields are filled.
        ShadowLooper.idleMainLooper();
        ((EditText) login.findViewById(R.id.username_field)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Allows 15 s because login goes through network calls; intents of other classes met on
        // the way are discarded by started.
        Intent siteList = started(login, SiteListActivity.class, 15000);
        assertNotNull("login did not lead to the site list", siteList);
        return siteList;
    }

    /**
     * Robolectric gives each test new app directories, but androidx FileProvider keeps the roots it
     * read first in a static map, so a later test's shared site image would fall outside them.
     */
    private static void forgetFileProviderRoots() {
        try {
            // Reflection on the private static sCache field; if the field cannot be read, the test
            // fails at once with an AssertionError rather than running with the old roots.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void systemClock() {
        // Passes null in place of a clock to release the one logIn fixed.
        StandInServer.setClock(null);
    }

    /** The site of that name from the site list call the list screen makes. */
    public static SolarField site(String name) throws Exception {
        // Fetches up to 50 sites from offset 0, sorted by name ascending; a site outside those 50
        // ends in the "no site" error below.
        List<SolarField> fields = MainApiClient.getInstance().getSiteDataService()
                .getSiteList(50, 0, null, "name", "ASC").execute().body().getSolarFields();
        for (SolarField f : fields) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        throw new AssertionError("no site " + name);
    }

    /** The intent the site list starts SiteDetailActivity with for this site. */
    static Intent siteDetailIntent(SolarField field) {
        // A bare Activity serves only as the context openSiteDetail starts from, so its started
        // queue then holds the detail intent.
        Activity list = Robolectric.buildActivity(Activity.class).create().get();
        SiteListActivity.openSiteDetail(list, field);
        return started(list, SiteDetailActivity.class, 0);
    }

    /**
     * The next started activity of that class (waiting up to millis), or null. Robolectric keeps one queue of
     * started activities for the whole app; the site list the login's launch routing starts (on the application
     * context, possibly again when the translations arrive) is passed over.
     */
    static Intent started(Activity from, Class<? extends Activity> type, long millis) {
        return waitFor(() -> {
            // Every intent polled off the queue is consumed, so intents of other classes are lost
            // to later calls; implicit intents with no component are skipped, and the loop stops
            // at the first match, leaving later ones queued.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
            // Null makes waitFor idle the looper and poll again until the time runs out.
            return null;
        }, millis);
    }

    /** Opens the site as the site list does and waits until its dashboard tab is there; returns the activity. */
    public static SiteDetailActivity openSite(SolarField field) {
        return openSiteController(field).get();
    }

    static ActivityController<SiteDetailActivity> openSiteController(SolarField field) {
        // setup runs create, start and resume; the dashboard fragment is then awaited for up to 15
        // s while its first network answers arrive.
        ActivityController<SiteDetailActivity> controller = Robolectric.buildActivity(SiteDetailActivity.class, siteDetailIntent(field)).setup();
        SiteDetailActivity activity = controller.get();
        waitUntil("dashboard tab", () -> dashboard(activity) != null && dashboard(activity).getView() != null, 15000);
        return controller;
    }

    /** Selects the site's tab of that fragment class, as the user taps it, and returns the fragment once its view is there. */
    public static <T extends Fragment> T tab(SiteDetailActivity activity, Class<T> type) {
        ViewPager2 pages = activity.findViewById(R.id.site_pages);
        // A one-element array lets the lambda keep the found fragment for use after the wait.
        Fragment[] tab = new Fragment[1];
        waitUntil(type.getSimpleName() + " tab", () -> {
            TabsPagerAdapter adapter = (TabsPagerAdapter) pages.getAdapter();
            // Every poll selects the matching tab again, so a page missing from the adapter on an
            // early poll is selected once it appears; the adapter may also be null at first.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                if (type.equals(adapter.getTabClass(i))) {
                    activity.getTabLayout().getTabAt(i).select();
                    tab[0] = adapter.getFragmentAt(i);
                }
            }
            return tab[0] != null && tab[0].getView() != null;
        }, 10000);
        return type.cast(tab[0]);
    }

    static SiteDetailActivity openSiteWithoutWaiting(SolarField field) {
        // Same start as openSite, but returns right after setup, before any dashboard fragment or
        // network answer is awaited.
        return Robolectric.buildActivity(SiteDetailActivity.class, siteDetailIntent(field)).setup().get();
    }

    static SiteDetailFragment dashboard(SiteDetailActivity activity) {
        // First SiteDetailFragment among the activity's fragments, or null while none is attached;
        // callers poll it through waitUntil.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SiteDetailFragment) {
                return (SiteDetailFragment) f;
            }
        }
        return null;
    }

    /** Texts shown in the dashboard view of that id. */
    static List<String> texts(SiteDetailActivity activity, int id) {
        return texts(dashboard(activity).getView().findViewById(id));
    }

    /** Runs the main looper (network answers arrive there) until the value is non-null/true, or the time runs out. */
    static <T> T waitFor(java.util.function.Supplier<T> value, long millis) {
        // Wall-clock deadline: time spent idling the looper counts too, and the condition is
        // checked after each idle, so one met on the last idle still passes.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            // Both null and Boolean.FALSE mean not yet; after the deadline the last value is
            // returned as it is, so waitUntil sees false and other callers see null.
            if ((v != null && !Boolean.FALSE.equals(v)) || System.currentTimeMillis() > end) {
                return v;
            }
            try {
                // The pause between polls gives the threads delivering network answers time to
                // post them to the main looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) {
        assertTrue(what, waitFor(condition::getAsBoolean, millis));
    }

    /** The first shown chart under a view. */
    static Chart<?> shownChart(View view) {
        // A view that is not VISIBLE ends the search for its whole subtree, so a chart inside a
        // hidden container is not found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A Chart is returned as soon as it is met, and its own children are not searched.
        if (view instanceof Chart) {
            return (Chart<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Chart<?> c = shownChart(((ViewGroup) view).getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Texts of the shown TextViews under a view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides all its descendants from the result; the walk is
        // depth-first, so a parent's text comes before its children's.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // Empty texts are left out, so index-based reads such as production see only filled
            // labels.
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The "System Production" value of the chart page shown, or null before it has data. */
    static String production(SiteDetailFragment dashboard) {
        Fragment graph = dashboard.getSitePresenter().getCurrentGraph();
        return graph == null ? null : production(graph.getView());
    }

    /** The "System Production" value shown under a chart page's view, or null. */
    static String production(View page) {
        if (page == null) {
            return null;
        }
        List<String> t = texts(page);
        // The label text ends with a space, and the value is the next visible text: ["System
        // Production: ", "12.3 kWh"] gives "12.3 kWh", while a label that is the last text gives
        // null.
        int i = t.indexOf("System Production: ");
        return i < 0 || i + 1 >= t.size() ? null : t.get(i + 1);
    }

    static double kwh(String value) {
        // Commas are dropped as thousands separators, and the unit after the first space scales
        // the value to kWh: "1,250 Wh" gives 1.25, "2.5 MWh" gives 2500, and any other unit is
        // left as it is; a value with no space throws ArrayIndexOutOfBoundsException.
        String[] p = value.replace(",", "").split(" ");
        double v = Double.parseDouble(p[0]);
        return p[1].equals("MWh") ? v * 1000 : p[1].equals("Wh") ? v / 1000 : v;
    }
}
