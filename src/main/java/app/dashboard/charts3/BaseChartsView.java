/*
 * Holds the view references and span settings that the dashboard bar chart builds on. The
 * constructor looks up the switcher, the containers, the total label, the legend layout and the
 * footer inside a parent view by id. It also maps series keys to colors and turns a time into a
 * quarter-hour index. Subclasses must assign charts before calling getIndexForTime.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.EnergySpanInfo;

import java.util.Calendar;
import java.util.TimeZone;

import org.apmem.tools.layouts.FlowLayout;

import compat.ContextColors;
import core.AppContextHolder;
import core.ColorIds;
import core.ViewIds;

public class BaseChartsView {

    /**
     * Decides whether the subclass chart accepts drag, zoom and tap highlighting.
     */
    protected boolean interactive;
    /**
     * Null until a subclass assigns it; getIndexForTime dereferences it without a check.
     */
    protected DashboardCharts charts;
    protected Context       context;
    protected ViewSwitcher  switcher;
    protected LinearLayout  container;
    protected LinearLayout  chartContainer;

    protected TextView totalText;
    protected FlowLayout legendLayout;
    protected EnergySpanInfo spanInfo;
    private final LinearLayout footerContainer;


    /**
     * The parent must hold views with all six ids, and each must have the type it is cast to.
     * spanInfo must be non-null because its period is read here.
     */
    public BaseChartsView(View parent, Context context, boolean interactive, EnergySpanInfo spanInfo) {
        this.context = context;
        this.spanInfo = spanInfo;

        this.interactive = interactive;

        if (spanInfo.getTimePeriod() == 0) {
        }

        if (spanInfo.getTimePeriod() != 0) {
        }
        switcher = (ViewSwitcher) parent.findViewById(ViewIds.chartsSwitcher);
        chartContainer = (LinearLayout) parent.findViewById(ViewIds.chartContainer);
        container = (LinearLayout) parent.findViewById(ViewIds.container);
        totalText = (TextView) parent.findViewById(ViewIds.totalText);
        legendLayout = (FlowLayout) parent.findViewById(ViewIds.legendLayout);
        footerContainer = (LinearLayout) parent.findViewById(ViewIds.footerContainer);
    }

    public LinearLayout getContainer() {
        return container;
    }

    // index of the 15-minute interval since the data start; only used for the day period
    protected int getIndexForTime(Calendar time) {
        // The data start is copied into a GMT calendar. The difference below uses epoch
        // milliseconds, so the zone does not change the result.
        Calendar chartsTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        chartsTime.setTimeInMillis(charts.getDataStartDate().getTimeInMillis());

        if (spanInfo.getTimePeriod() != 0) {
            return 0;
        } else {
            // Integer division truncates, so a time 2 h after the start gives 7,200,000 / 60,000 =
            // 120 min, then 120 / 15 = 8. A time 14 min after the start gives 0.
            return (int) ((time.getTimeInMillis() - chartsTime.getTimeInMillis()) / (60 * 1000L)) / 15;
        }
    }

    /**
     * Colors come from the application context held by AppContextHolder, not from this view's
     * context. Matching is case-sensitive, both production keys share one color, and any other key
     * yields black. type must be non-null, because a switch on a String throws on null.
     */
    protected int getSeriesColor(String type) {
        switch (type) {
            case "storagePower":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.storagePowerColor);
            case "consumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.consumptionColor);
            case "export":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.exportColor);
            case "import":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.importColor);
            case "selfConsumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.selfConsumptionColor);
            case "systemProduction":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.productionColor);
            case "solarProduction":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.productionColor);
            case "volthera":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.voltheraColor);

            default:
                return Color.BLACK;
        }
    }

    public LinearLayout getFooter() {
        return footerContainer;
    }

}
