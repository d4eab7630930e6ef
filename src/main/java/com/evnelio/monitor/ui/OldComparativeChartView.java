/*
 * LinearLayout host for a ComparativeChartController that loads comparative energy data for a
 * site. The controller must first be created by showChart or showInFragment: the response
 * callback, saveChart, getPosition, setPosition and updateChart all use it without a null check,
 * and only inflateView and restoreChart tolerate its absence. loadChart fetches JSON whose
 * "energyCompare" object is turned into one CompareEnergyElement per key, hands the result to the
 * controller and binds it to the inflated layout. An empty, unsuccessful or bodiless response
 * hides the view.
 */
package com.evnelio.monitor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.ComparetiveChart.CompareEnergyElement;
import com.evnelio.common.models.ComparetiveChart.EnergyCompare;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.solaregde.apps.monitoring.R;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.compare.ComparativeChartController;
import app.chart.comparison.ComparativeChartFragment;

import api.CallEnqueuer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OldComparativeChartView extends LinearLayout {

    private EnergyCompare compareData;
    /**
     * Pending request, kept so that a later loadChart can cancel it first.
     */
    private Call<JsonObject> call;
    private ComparativeChartController controller;
    private View rootView;

    public OldComparativeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void loadChart(long siteId) {
        if (call != null) {
            call.cancel();
        }

        call = MainApiClient.getInstance().getSiteJsonDataService().getComparativeChartData(siteId);
        CallEnqueuer.enqueue(call, callback);
    }

    private Callback<JsonObject> callback = new Callback<JsonObject>() {
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            FileLogger.logDebug(t.getMessage());

        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            final Gson converter = new Gson();
            if (response.isSuccessful() && response.body() != null) {
                compareData = new EnergyCompare();
                // The keys of "energyCompare" become the element titles.
                Set<Map.Entry<String, JsonElement>> elements = response.body().get("energyCompare").getAsJsonObject().entrySet();
                // Hides the view without touching the controller, so any previously bound chart
                // stays in it.
                if (elements.isEmpty()) {
                    // Empty data , don't show the chart
                    setVisibility(GONE);
                    return;
                }
                for (Map.Entry<String, JsonElement> item : elements) {
                    CompareEnergyElement element = new CompareEnergyElement();
                    element.setTitle(item.getKey());

                    JsonObject elementData = item.getValue().getAsJsonObject();
                    // An element without an "xAxis" entry is skipped entirely and is not added to
                    // compareData.
                    if (elementData.has("xAxis")) {
                        element.setxAxies(converter.fromJson(elementData.get("xAxis"), List.class));
                    } else {
                        continue;
                    }

                    Set<Map.Entry<String, JsonElement>> elementItemSet = item.getValue().getAsJsonObject().entrySet();
                    // Every other key of the element becomes one series; for
                    // {"xAxis":[...],"A":{...},"B":{...}}, "A" and "B" are each converted to a
                    // Map, with Gson turning JSON numbers into Double, and filled against the x
                    // axis.
                    for (Map.Entry<String, JsonElement> invertItem : elementItemSet) {
                        // This comparison ignores case while the has("xAxis") check above does
                        // not, so a key such as "XAxis" is skipped here yet still does not satisfy
                        // that check.
                        if (invertItem.getKey().equalsIgnoreCase("xAxis")) {
                            continue;
                        }
                        element.putAndFillIntervalDataMap(item.getKey(), element.getxAxis(), invertItem.getKey(), converter.fromJson(invertItem.getValue(), Map.class));
                    }

                    compareData.getCompareEnergyElementList().add(element);
                }

                // The data is set on the controller before binding, so bindViews sees the new
                // EnergyCompare.
                setVisibility(VISIBLE);
                controller.setEnergyCompare(compareData);
                controller.bindViews(rootView);

            } else {
                setVisibility(GONE);
                FileLogger.logDebug("comparative response error");
            }
        }
    };

    /**
     * Called from the constructor, when controller is still null, so the initial bind is skipped.
     */
    public void inflateView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.old_comparative_chart_view, this);
        if (controller != null) {
            controller.bindViews(rootView);
        }
    }

    /**
     * Builds a controller from already loaded data, starting at selectedIndex with the flag set to
     * true, and attaches it to the comparative_chart_root container.
     */
    public void showChart(Activity activity, EnergyCompare energyCompare, int selectedIndex, String Description) {
        controller = new ComparativeChartController(activity, energyCompare, selectedIndex, true, Description);
        controller.setContainer(findViewById(R.id.comparative_chart_root));
    }

    public int getPosition() {
        return controller.getCurrentTab();
    }

    /**
     * Builds a controller with no data, starting at index 0 with the flag set to false; loadChart
     * supplies the data later.
     */
    public void showInFragment(FragmentActivity host, String Description) {
        controller = new ComparativeChartController(host, 0, false, Description);
        controller.setContainer(findViewById(R.id.comparative_chart_root));
    }


    /**
     * Does nothing when no controller exists, unlike saveChart below.
     */
    public void restoreChart(Bundle bundle) {
        if (controller != null) {
            controller.restoreState(bundle);
        }
    }

    public void saveChart(Bundle bundle) {
        controller.saveState(bundle);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    /**
     * Rebinds the layout, then rebuilds the chart of each adapter fragment that UiUtils reports as
     * active; inactive fragments are skipped.
     */
    public void updateChart() {
        controller.bindViews(rootView);
        if (controller.getAdapter() != null) {
            for (int i = 0; i < controller.getAdapter().getCount(); i++) {
                ComparativeChartFragment fragment = controller.getAdapter().getFragment(i);
                if (UiUtils.isFragmentActive(fragment)) {
                    fragment.buildChart();
                }
            }
        }
    }

    public void setPosition(int position) {
        controller.selectTab(position);
    }
}
