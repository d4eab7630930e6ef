package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.evnelio.monitor.ui.Widgets.MonitorChartWidgetProvider;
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
 * J21: a chart widget is added and configured for Berg Residence through SiteListActivity; the
 * widget shows the site's power chart (from the dashboard power chart) with its title and refresh
 * date, and its refresh button redraws it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartWidgetTest {

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T v = value.get();
        for (int i = 0; i < 200 && v == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            v = value.get();
        }
        return v;
    }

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

    private static View rowOf(RecyclerView list, long siteId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildItemId(list.getChildAt(i)) == siteId) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The widget once it shows a chart image for Berg Residence with a refresh date other than the given one. */
    private static View chartShown(ShadowAppWidgetManager widgets, int widgetId, String notDate) throws InterruptedException {
        return waitFor(() -> {
            View v = widgets.getViewFor(widgetId);
            if (v == null) {
                return null;
            }
            ImageView image = v.findViewById(R.id.chart_widget_image);
            String date = ((TextView) v.findViewById(R.id.chart_widget_refresh_date)).getText().toString();
            return image.getDrawable() instanceof BitmapDrawable && !date.isEmpty() && !date.equals(notDate)
                    && "Berg Residence".contentEquals(((TextView) v.findViewById(R.id.chart_widget_title)).getText()) ? v : null;
        });
    }

    @Test
    public void pickingASiteDrawsItsPowerChartAndRefreshRedrawsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServerSettings.pointAppAtStandIn(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_field)).setText("anna.berg@example.com");
        ((EditText) login.findViewById(R.id.password_field)).setText("Sunny#2024");
        login.findViewById(R.id.login_button).performClick();
        assertNotNull(waitFor(() -> login.isFinishing() ? "" : null));
        shadowOf(app).clearNextStartedActivities();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, MonitorChartWidgetProvider.class);
        info.initialLayout = R.layout.chart_widget_layout;
        info.configure = new ComponentName(app, SiteListActivity.class);
        widgets.addInstalledProvider(info);
        widgets.bindAppWidgetId(21, info.provider);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, SiteListActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21);
        SiteListActivity picker = Robolectric.buildActivity(SiteListActivity.class, configure).setup().get();
        RecyclerView list = findList(picker.getWindow().getDecorView());
        assertNotNull(list);
        View row = waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return rowOf(list, 2001L);
        });
        assertNotNull(row);
        row.performClick();
        assertNotNull(waitFor(() -> picker.isFinishing() ? "" : null));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        View widget = chartShown(widgets, 21, null);
        assertNotNull(widget);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.chart_widget_image).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.chart_widget_error_message).getVisibility());
        assertTrue(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.chart_widget_image)).getDrawable()).getBitmap().getWidth() > 0);
        String drawnAt = ((TextView) widget.findViewById(R.id.chart_widget_refresh_date)).getText().toString();
        assertTrue(drawnAt, drawnAt.matches(".*\\d.*"));

        // The refresh button broadcasts to the provider, which shows "updating" at once and then draws the chart again.
        ImageView image = widget.findViewById(R.id.chart_widget_image);
        image.setImageDrawable(null);
        widget.findViewById(R.id.chart_widget_refresh).performClick();
        ShadowLooper.idleMainLooper();
        String updating = ((TextView) widget.findViewById(R.id.chart_widget_refresh_date)).getText().toString();
        assertTrue(updating, !updating.isEmpty() && !updating.equals(drawnAt));
        View redrawn = chartShown(widgets, 21, updating);
        assertNotNull(redrawn);
    }
}
