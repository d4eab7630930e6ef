/*
 * Shared widget helpers, plus tests for the monitoring app's home-screen widgets.
 * addWidgetForBergResidence is the common path: point at StandInServer, log in through
 * LoginActivity, register a provider whose configure activity is SiteListActivity, and bind the
 * widget id. It then opens the picker with the configure intent, clicks the row of site 2001 and
 * waits for the picker to finish with RESULT_OK and the widget id. The tests read widget views
 * from ShadowAppWidgetManager and check text, visibility and the intents started by clicks.
 * waitFor is also used by ChartWidgetTest.
 */
package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.SolarField;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.SiteListActivity;
import com.evnelio.monitor.ui.Widgets.HomeAutomationWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorCurrentPowerWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorPowerFlowWidgetProvider;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import server.AppServerSettings;

/**
 * A widget is added; the host opens SiteListActivity to configure it, the user picks Berg
 * Residence, and the widget shows that site's title and current power (or power flow).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetsTest {

    /**
     * Returns the first non-null value, or null after up to 200 tries with a main-looper idle and
     * a 50 ms sleep between them (about 10 seconds). The first try happens before any idle, so a
     * ready value returns at once.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T v = value.get();
        for (int i = 0; i < 200 && v == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            v = value.get();
        }
        return v;
    }

    /**
     * Matches rows by the adapter's stable item id, not by position, and only among children
     * already laid out; a missing row gives null so waitFor keeps trying.
     */
    private static View rowOf(RecyclerView list, long siteId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getChildItemId(row) == siteId) {
                return row;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first RecyclerView in the tree, or null when there is
     * none.
     */
    private static RecyclerView findList(View root) {
        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds a widget of the provider and picks Berg Residence for it in SiteListActivity; returns
     * the widget once its title shows the site (titleId 0: as soon as the picker is done).
     */
    static View addWidgetForBergResidence(Application app, ShadowAppWidgetManager widgets, int widgetId,
            Class<? extends AppWidgetProvider> provider, int layout, int titleId) throws Exception {
        // The server setting and login come first, so the picker has a session when it loads the
        // site list.
        AppServerSettings.pointAppAtStandIn(app);
        logInAsAnna(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.initialLayout = layout;
        // Naming SiteListActivity as the configure activity matches the configure intent sent
        // below.
        info.configure = new ComponentName(app, SiteListActivity.class);
        widgets.addInstalledProvider(info);
        // Binding ties the id to the provider, so getViewFor can later return the widget's view.
        widgets.bindAppWidgetId(widgetId, info.provider);

        // The configure intent carries the widget id, which the picker must hand back in its
        // result.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, SiteListActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SiteListActivity picker = Robolectric.buildActivity(SiteListActivity.class, configure).setup().get();
        RecyclerView list = findList(picker.getWindow().getDecorView());
        assertNotNull(list);
        View row = waitFor(() -> {
            // Each try measures and lays out the list at a fixed 1080 by 1920, so rows for newly
            // loaded sites become children that rowOf can see.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return rowOf(list, 2001L);
        });
        assertNotNull(row);
        row.performClick();

        // waitFor stops only on a non-null value, so a finishing picker is mapped to an empty
        // string.
        assertNotNull(waitFor(() -> picker.isFinishing() ? "" : null));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The default of -1 makes a missing extra fail the comparison, since the test ids are
        // positive.
        assertEquals(widgetId, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // With titleId 0 the caller does its own waiting or reads the view directly.
        if (titleId == 0) {
            return null;
        }
        // The widget is drawn once the site's data have come in.
        View widget = waitFor(() -> {
            View v = widgets.getViewFor(widgetId);
            // contentEquals compares against the CharSequence from getText without converting it
            // to a String.
            return v != null && "Berg Residence".contentEquals(((TextView) v.findViewById(titleId)).getText()) ? v : null;
        });
        assertNotNull(widget);
        return widget;
    }

    /** Logs in on the login screen, as the user does, until the site list is started. */
    static void logInAsAnna(Application app) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_field)).setText("anna.berg@example.com");
        ((EditText) login.findViewById(R.id.password_field)).setText("Sunny#2024");
        login.findViewById(R.id.login_button).performClick();
        // Success is judged by the login screen finishing, polled the same way as waitFor for
        // about 10 seconds.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(login.isFinishing());
        // Dropping the site list started by login means later getNextStartedActivity calls see
        // only intents from the tested clicks.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void pickingASiteForTheWidgetShowsItsCurrentPowerAndATapOpensTheSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = addWidgetForBergResidence(app, widgets, 7,
                MonitorCurrentPowerWidgetProvider.class, R.layout.current_power_widget_layout, R.id.current_power_widget_title);
        TextView power = widget.findViewById(R.id.current_power_widget_power);
        // The power text must be digits, dots or commas followed by one space and W, kW or MW,
        // e.g. "3.5 kW".
        assertTrue(power.getText().toString(), power.getText().toString().matches("[0-9.,]+ (W|kW|MW)"));
        // EnergyFormatter.formatWithUnit puts two spaces before " Wh" (below 1 kWh, e.g. at night)
        String today = ((TextView) widget.findViewById(R.id.today_energy_widget)).getText().toString();
        // " +" accepts one or more spaces before the unit.
        assertTrue(today, today.matches("[0-9.,]+ +(Wh|kWh|MWh)"));

        // Cleared again so the next started intent is the one from the content click.
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(R.id.current_power_widget_content).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SiteListActivity.class.getName(), open.getComponent().getClassName());
        // The tap opens the site list for the picked site, passed as a SolarField parcelable under
        // "site".
        assertEquals(2001L, ((SolarField) open.getParcelableExtra("site")).getSiteId());
    }

    @Test
    public void afterLogoutARefreshAsksToLogInAndATapOpensTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = addWidgetForBergResidence(app, widgets, 8,
                MonitorCurrentPowerWidgetProvider.class, R.layout.current_power_widget_layout, R.id.current_power_widget_title);
        // Logging out and idling before the refresh makes the refresh run with no session.
        MonitorApplication.getInstance().logout2(app);
        ShadowLooper.idleMainLooper();

        widget.findViewById(R.id.current_power_widget_refresh).performClick();
        // Waits for the error view to become visible, the widget's state after a refresh without a
        // login.
        View loggedOut = waitFor(() -> {
            View v = widgets.getViewFor(8);
            return v.findViewById(R.id.current_power_widget_error).getVisibility() == View.VISIBLE ? v : null;
        });
        assertNotNull(loggedOut);
        assertEquals(View.GONE, loggedOut.findViewById(R.id.current_power_widget_content).getVisibility());
        shadowOf(app).clearNextStartedActivities();
        loggedOut.findViewById(R.id.current_power_widget_wrapper).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent must carry "update Widgets" as true; the false default makes a missing
        // extra fail.
        assertTrue(login.getBooleanExtra("update Widgets", false));
    }

    @Test
    public void aPowerFlowWidgetDrawsTheSitesPowerFlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = addWidgetForBergResidence(app, widgets, 9,
                MonitorPowerFlowWidgetProvider.class, R.layout.powerflow_widget_layout, R.id.powerflow_widget_title);
        ImageView flow = widget.findViewById(R.id.powerflow_widget_image);
        assertEquals(View.VISIBLE, flow.getVisibility());
        assertNotNull(flow.getDrawable());
        assertEquals(View.GONE, widget.findViewById(R.id.powerflow_widget_error_message).getVisibility());
    }

    @Test
    public void aSmartHomeWidgetOpensTheSitesSmartHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // titleId 0 skips the title check, so the view is read right after the picker finishes.
        addWidgetForBergResidence(app, widgets, 11, HomeAutomationWidgetProvider.class, R.layout.widget_home_automation, 0);
        View widget = widgets.getViewFor(11);
        assertNotNull(widget);
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(R.id.widget).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SiteListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2001L, ((SolarField) open.getParcelableExtra("site")).getSiteId());
        // Same site and activity as the power widget's tap, but with is_show_smart_home set to
        // true.
        assertTrue(open.getBooleanExtra("is_show_smart_home", false));
    }
}
