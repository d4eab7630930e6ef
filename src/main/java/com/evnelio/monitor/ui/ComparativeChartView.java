/*
 * Shows comparative energy charts in an inflated layout and passes tab selection, saved state and
 * chart building to a controller that setup creates. loadData requests a widget's comparison JSON.
 * The callback turns each interval of its energyCompare object into a chart element, gives the
 * result to the controller and rebinds the view. The view hides itself when the reply fails or
 * holds no intervals. setup must run before loadData, refresh, position access or restoring state,
 * because each of these uses the controller.
 */
package com.evnelio.monitor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evnelio.common.models.ComparetiveChart.CompareEnergyElement;
import com.evnelio.common.models.ComparetiveChart.EnergyCompare;
import com.evnelio.common.utils.UiUtils;
import com.solaregde.apps.monitoring.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evnelio.common.api.MainApiClient;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComparativeChartView extends LinearLayout {

    private View view;
    /**
     * Only setup assigns this, so it stays null until setup runs.
     */
    private app.compare.ComparativeChartController manager;
    private EnergyCompare energyCompare;
    /**
     * Holds the last request sent, so that a new loadData can cancel it.
     */
    private Call<JsonObject> call;

    public ComparativeChartView(Context context) {
        super(context);
        initView();
    }

    public ComparativeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ComparativeChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public int getPosition() {
        return manager.getCurrentTab();
    }

    public void setPosition(int position) {
        manager.selectTab(position);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        manager.restoreState(savedInstanceState);
    }

    /**
     * Rebinds the controller to the view, then rebuilds the chart of each adapter fragment that
     * UiUtils reports as active. Nothing is rebuilt when the controller has no adapter yet.
     */
    public void refresh() {
        manager.bindViews(view);
        if (manager.getAdapter() != null) {
            for (int i = 0; i < manager.getAdapter().getCount(); i++) {
                app.chart.comparison.ComparativeChartFragment chart = manager.getAdapter().getFragment(i);
                if (UiUtils.isFragmentActive(chart))
                    chart.buildChart();
            }
        }
    }

    public void initView() {
        view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comparative_chart_view, this);
        // When initView runs from a constructor, manager is still null, so binding waits for
        // refresh or the response handler.
        if (manager != null) manager.bindViews(view);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Creates a controller at position 0 with flag false and no data; loadData supplies the data
     * later.
     */
    public void setup(androidx.fragment.app.FragmentActivity activity, String line) {
        manager = new app.compare.ComparativeChartController(activity, 0, false, line);
        manager.setContainer(findViewById(R.id.comparative_chart_root));
    }

    /**
     * Creates the controller from comparison data that is already loaded, at the given position
     * and with flag true.
     */
    public void setup(Activity activity, EnergyCompare energyCompare, int position, String line) {
        manager = new app.compare.ComparativeChartController(activity, energyCompare, position, true, line);
        manager.setContainer(findViewById(R.id.comparative_chart_root));
    }

    /**
     * Handles the request from loadData. A cancelled request arrives at onFailure, which only logs
     * the error and leaves the view as it was.
     */
    private Callback<JsonObject> callback = new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            if (response.isSuccessful() && response.body() != null) {
                energyCompare = new EnergyCompare();
                JsonElement energyElement = response.body().get("energyCompare");
                Set<Map.Entry<String, JsonElement>> energyCompareInterval = energyElement.getAsJsonObject().entrySet();
                // An empty energyCompare object leaves nothing to compare, so the view is hidden
                // and the controller keeps whatever data it had before.
                if (energyCompareInterval.isEmpty()) {
                    setVisibility(GONE);
                    return;
                }

                for (Map.Entry<String, JsonElement> entry : energyCompareInterval) {
                    CompareEnergyElement m = new CompareEnergyElement();
                    m.setTitle(entry.getKey());
                    JsonObject intervalObject = entry.getValue().getAsJsonObject();

                    // Intervals without an xAxis key are skipped entirely. For example, {"week":
                    // {"xAxis": [...], "current": {...}, "previous": {...}}} yields one element
                    // titled week that has two series.
                    if (intervalObject.has("xAxis")) {
                        List xAxis = gson.fromJson(intervalObject.get("xAxis"), List.class);
                        m.setxAxies(xAxis);
                        Set<Map.Entry<String, JsonElement>> innerMap = entry.getValue().getAsJsonObject().entrySet();
                        for (Map.Entry<String, JsonElement> iter : innerMap) {
                            // The axis is skipped because it was already read above; every other
                            // key in the interval is treated as a series.
                            if (iter.getKey().equalsIgnoreCase("xAxis")) continue;
                            Map valuesMap = gson.fromJson(iter.getValue(), Map.class);
                            // Each series' value map is filled against the interval's x axis and
                            // stored under the interval title and the series key.
                            m.putAndFillIntervalDataMap(entry.getKey(), m.getxAxis(), iter.getKey(), valuesMap);
                        }
                        energyCompare.getCompareEnergyElementList().add(m);
                    }
                }
                // The controller gets the new data first, so that bindViews draws from it rather
                // than from any earlier data.
                manager.setEnergyCompare(energyCompare);
                manager.bindViews(view);
            } else {
                setVisibility(GONE);
                com.evnelio.common.utils.FileLogger.logDebug("comparative response error");
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            com.evnelio.common.utils.FileLogger.logDebug(t.getMessage());
        }
    };

    public void loadData(long widgetId) {
        // Cancelling the earlier call keeps an older, slower reply from overwriting newer data.
        if (call != null) {
            call.cancel();
        }
        call = MainApiClient.getInstance().getSiteJsonDataService().getComparativeChartData(widgetId);
        api.CallEnqueuer.enqueue(call, callback);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved until setup has created the controller.
        if (manager == null) return;
        manager.saveState(outState);
    }
}
