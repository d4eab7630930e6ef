package jobs.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.daimajia.swipe.SwipeLayout;
import com.evnelio.common.api.MainApiClient;
import com.google.android.material.tabs.TabLayout;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.adapters.TabPagerAdapter;
import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;
import app.selrero.SelreRoFragment;
import api.HomeAutomationApiClient;
import app.homeautomation.PermittedActionsCache;
import app.site.StorageRepository;
import server.AppServerSettings;

/** The way in to the smart-home screens: log in as the app does, open a site, its smart-home tab. */
public class Home {

    /**
     * The seeded account's login and BERG, the site id every smart-home helper uses.
     */
    public static final String EMAIL = "anna.berg@example.com";
    public static final String PASSWORD = "Sunny#2024";
    public static final long BERG = 2001L;

    protected Home() {
    }

    /** Waits (bounded) on the main looper and the stand-in server until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds with a 50 ms sleep, roughly ten seconds plus the work done. It returns
        // false on timeout instead of throwing.
        for (int i = 0; i < 200; i++) {
            // Runs posted main-thread work, such as response callbacks, before each check; the
            // sleep gives background threads time.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Logs in through LoginActivity (the launcher) and waits for the site list it starts. */
    public static void logIn() throws Exception {
        logIn(EMAIL, PASSWORD);
    }

    /** The same as the given user. */
    public static void logIn(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServerSettings.pointAppAtStandIn(app);
        // Builds the activity from the package's launch intent, the same intent a launcher tap
        // would deliver.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.username_field)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        // Each poll pops one started intent, so intents other than SiteListActivity are consumed
        // and dropped. A null component is skipped before its class name is read.
        if (!waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(SiteListActivity.class.getName()))) {
            throw new AssertionError("login did not reach the site list");
        }
    }

    /** The site as the site list gets it (the list's own call). */
    public static SolarField site(long siteId) throws Exception {
        // Only the first 50 sites sorted by name are fetched, so a site outside that page ends in
        // "no site".
        for (SolarField field : MainApiClient.getInstance().getSiteDataService()
                .getSiteList(50, 0, null, "name", "ASC").execute().body().getSolarFields()) {
            if (field.getSiteId() == siteId) {
                return field;
            }
        }
        throw new AssertionError("no site " + siteId);
    }

    /**
     * The smart-home tab of the site: HomeAutomationFragment with the arguments
     * SiteDetailActivity.setupSmartHomeFragment gives it (is_show_storage from the allowed devices,
     * code 19, as SiteDetailActivity.loadAllowedDevices reads them) once the permitted actions are
     * fetched as SiteDetailActivity.loadSiteData does, in an activity of the app's theme.
     * (SiteDetailActivity itself is not used: once Picasso has the site image cached, its header's
     * UiUtils.writeBitmapToFile fails under the host with FileProvider's "Failed to find configured root".)
     */
    public static HomeAutomationFragment openSmartHome(long siteId) throws Exception {
        SolarField field = site(siteId);
        // SiteDetailActivity.loadSiteData: permitted actions first, then the allowed devices.
        fetchPermissions(siteId);
        boolean showStorage = false;
        for (int code : HomeAutomationApiClient.getInstance3().getApiService().getAllowedDevices(siteId).execute().body().getAllowedDevices()) {
            // Any allowed-device code of 19 turns storage on, and an empty list leaves it off.
            showStorage |= code == 19;
        }
        Bundle args = new Bundle();
        args.putParcelable("solar_field", field);
        args.putLong("site_id", field.getSiteId());
        args.putBoolean("is_show_storage", showStorage);
        // The time zone is only passed when the site has both a location and a zone.
        if (field.getLocation() != null && field.getLocation().getTimeZone() != null) {
            args.putString("time_zone", field.getLocation().getTimeZone());
        }
        return host(new HomeAutomationFragment(), args);
    }

    /** Logs in and opens Berg Residence's devices page; once it lists the device, gains control. */
    public static LoadControlFragment devicesWithControl(String device) throws Exception {
        logIn();
        HomeAutomationFragment home = openSmartHome(BERG);
        LoadControlFragment devices = page(home, LoadControlFragment.class);
        // The device must be listed before control is gained; the page's list must be filled
        // before the disclaimer is used.
        if (!waitFor(() -> texts(devices.getView()).contains(device))) {
            throw new AssertionError(device + " not listed");
        }
        gainControl(home);
        // Lets the result that gainControl handed back finish its work in the fragment.
        settle();
        return devices;
    }

    /** Berg Residence's EV charger tab, hosted as SiteDetailActivity.setupSelreRoFragment hosts it, once it shows the charger. */
    public static SelreRoFragment chargerTab() throws Exception {
        // Must run before the tab is hosted, because the tab reads the permitted-actions cache.
        fetchPermissions(BERG);
        SelreRoFragment tab = host(new SelreRoFragment(), siteArgs(BERG));
        if (!waitFor(() -> texts(tab.getView()).contains("Garage Charger"))) {
            throw new AssertionError("the charger is not shown");
        }
        return tab;
    }

    /** The site's storage and permitted actions, set and fetched as SiteDetailActivity.loadSiteData does. */
    public static void fetchPermissions(long siteId) throws InterruptedException {
        StorageRepository.getInstance().setSiteId(siteId);
        PermittedActionsCache.getInstance().fetchPermittedActions(siteId);
        // The cache stops reporting expired once the fetch has landed, so this polls until it has.
        if (!waitFor(() -> !PermittedActionsCache.getInstance().isExpired())) {
            throw new AssertionError("no permitted actions");
        }
    }

    /** The arguments SiteDetailActivity gives a site page: the site as the site list has it. */
    public static Bundle siteArgs(long siteId) throws Exception {
        Bundle args = new Bundle();
        args.putParcelable("solar_field", site(siteId));
        return args;
    }

    /** The fragment, with its arguments, in an activity of the app's theme. */
    public static <T extends Fragment> T host(T fragment, Bundle args) {
        fragment.setArguments(args);
        // A plain AppCompatActivity, made fresh for every call, so each hosted fragment gets its
        // own host.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow runs the transaction at once, so the fragment's view exists when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The page of the smart-home pager holding the given fragment class, once its view is there. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(HomeAutomationFragment home, Class<T> pageClass) throws Exception {
        ViewPager2 pager = home.getView().findViewById(R.id.view_pager);
        TabLayout tabs = home.getView().findViewById(R.id.tab_layout);
        Fragment[] found = new Fragment[1];
        boolean ok = waitFor(() -> {
            // The pager's adapter is set after its data arrives, so its absence just keeps the
            // poll going.
            if (!(pager.getAdapter() instanceof TabPagerAdapter)) {
                return false;
            }
            TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (pageClass.equals(adapter.getFragmentClass(i))) {
                    // Selecting the tab makes ViewPager2 create the page's fragment. The tab is
                    // only selected when the pager is not already on it.
                    if (pager.getCurrentItem() != i && tabs.getTabAt(i) != null) {
                        tabs.getTabAt(i).select();
                    }
                    found[0] = adapter.getFragment(i);
                    // Keeps polling until the page's fragment exists and has a view.
                    return found[0] != null && found[0].getView() != null;
                }
            }
            return false;
        });
        if (!ok) {
            throw new AssertionError("no " + pageClass.getSimpleName() + " page");
        }
        // The cast holds because the adapter reported this class for the page.
        return (T) found[0];
    }

    /**
     * Gains control as the user does: taps the disclaimer's link, confirms in the dialog it opens,
     * and hands the dialog's result back to the smart-home tab.
     */
    public static void gainControl(HomeAutomationFragment home) throws Exception {
        TextView disclaimer = home.getView().findViewById(R.id.disclaimer_text);
        Spanned text = (Spanned) disclaimer.getText();
        // Clicks the first clickable span in the disclaimer; with no span the array access throws.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(disclaimer);
        runStarted(home, dialog -> {
            showsWords(dialog.getWindow().getDecorView());
            dialog.findViewById(R.id.gain_control_confirm_view).performClick();
        });
    }

    /**
     * Runs the screen the fragment's tap started (built from the very intent), lets the test act
     * on it, and hands its result back to the fragment.
     */
    public static Activity runStarted(Fragment fragment, Act act) throws Exception {
        return runStarted(fragment.getActivity(), act);
    }

    /** The same for a screen an activity started. */
    public static Activity runStarted(Activity host, Act act) throws Exception {
        // Pops the next started intent, so each started screen can be run only once.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError("nothing started");
        }
        // The screen's class comes from the intent's component and is built with that intent, so
        // it sees the extras the tap set.
        Activity screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        act.on(screen);
        // Delivers the screen's result code and intent to the host as an activity result; the
        // looper is then idled so the handling runs.
        shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** What the test does on a started screen. */
    public interface Act {
        /**
         * May throw, so test code can use blocking helpers and assertions inside it.
         */
        void on(Activity screen) throws Exception;
    }

    /** The row of the list (a RecyclerView) that shows the given text. */
    public static View row(View root, String text) {
        // Searches depth-first in tree order, and the first matching text that sits inside a
        // RecyclerView item wins.
        for (View v : all(root)) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                View row = v;
                // Climbs until the parent is a RecyclerView, so the view returned is the list's
                // direct child, the whole row. Matches outside any RecyclerView are skipped.
                while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                if (row.getParent() instanceof RecyclerView) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Gathers the view and all its descendants in pre-order, hidden ones included, unlike texts.
     */
    public static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Swipes the row open on its left edge, taps the action under it, and runs the frames of the
     * row sliding shut (the actions report on close).
     */
    public static void swipeAction(SwipeLayout swipe, View action) {
        // Opens instantly on the left edge so the action under the row can be tapped.
        swipe.open(false, SwipeLayout.DragEdge.Left);
        action.performClick();
        // 60 frames of 16 ms, about one second, each followed by computeScroll so the row's
        // scroller advances until it closes.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            swipe.computeScroll();
        }
    }

    /** Lets animations and short delays run. */
    public static void settle() {
        // Advances the main looper's clock by one second, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The device as the stand-in server has it now, read through the app's own API client. */
    public static LoadControlElement device(String name) {
        // The request runs synchronously on the test thread; an IOException becomes an
        // AssertionError.
        try {
            for (LoadControlElement device : HomeAutomationApiClient.getInstance3().getApiService()
                    .getLoadDevices(BERG, null).execute().body().getDevices()) {
                if (name.equals(device.getDeviceName())) {
                    return device;
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no device " + name);
    }

    /** Every shown text is words: none is a translation key shown for lack of its text (such a key holds "_"). */
    public static void showsWords(View view) {
        for (String text : texts(view)) {
            // Matches a letter, an underscore and a letter anywhere, across lines thanks to (?s).
            // "device_name" fails, while "5_" or "a _ b" pass.
            if (text.matches("(?s).*[A-Za-z]_[A-Za-z].*")) {
                throw new AssertionError("a key is shown: " + text);
            }
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // entirely.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so only texts actually shown are collected.
        if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
