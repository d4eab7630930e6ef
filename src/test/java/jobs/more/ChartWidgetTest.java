package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.Widgets.MonitorChartWidgetProvider;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * A chart widget is added and configured for Berg Residence through SiteListActivity; the
 * widget shows the site's power chart (from the dashboard power chart) with its title and refresh
 * date, and its refresh button redraws it; resized after logout it keeps asking to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartWidgetTest {

    /** The widget once it shows a chart image for Berg Residence with a refresh date other than the given one. */
    private static View chartShown(ShadowAppWidgetManager widgets, int widgetId, String notDate) throws InterruptedException {
        return HomeScreenWidgetsTest.waitFor(() -> {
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
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // titleId 0: back once the picker has finished; the chart is waited for below.
        HomeScreenWidgetsTest.addWidgetForBergResidence(app, widgets, 21, MonitorChartWidgetProvider.class, R.layout.chart_widget_layout, 0);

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

        // After logout, resizing the widget (the launcher replaces its views on each update) keeps the login prompt.
        MonitorApplication.getInstance().logout2(app);
        ShadowLooper.idleMainLooper();
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, MonitorChartWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        ShadowLooper.idleMainLooper();
        TextView message = widgets.getViewFor(21).findViewById(R.id.chart_widget_error_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Please log in to see this widget", message.getText().toString());
    }
}
