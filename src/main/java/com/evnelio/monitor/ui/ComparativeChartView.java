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
import com.evnelio.common.utils.p;
import com.solaregde.apps.monitoring.R;

import d.e.e.l_2;
import d.e.e.o;
import d.f.a.r.z;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComparativeChartView extends LinearLayout {

    private View view;
    /**
     * Null until one of the setup methods runs; the position, restore and refresh calls use it
     * unguarded, so call setup first.
     */
    private com.evnelio.monitor.managers.a manager;
    private EnergyCompare energyCompare;
    private Call<o> call;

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
        return manager.c();
    }

    public void setPosition(int position) {
        manager.a(position);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        manager.b(savedInstanceState);
    }

    public void refresh() {
        manager.a(view);
        if (manager.b() != null) {
            for (int i = 0; i < manager.b().a(); i++) {
                a chart = manager.b().d(i);
                if (p.a(chart))
                    chart.q();
            }
        }
    }

    public void initView() {
        // Inflating with this as root attaches the layout to this view and returns this view
        // itself.
        view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comparative_chart_view, this);
        // During construction manager is still null, so this branch only runs when initView is
        // called again after setup.
        if (manager != null) manager.a(view);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setup(androidx.fragment.app.d_2 activity, String line) {
        manager = new com.evnelio.monitor.managers.a(activity, 0, false, line);
        manager.b(findViewById(R.id.comparative_chart_root));
    }

    public void setup(Activity activity, EnergyCompare energyCompare, int position, String line) {
        manager = new com.evnelio.monitor.managers.a(activity, energyCompare, position, true, line);
        manager.b(findViewById(R.id.comparative_chart_root));
    }

    private Callback<o> callback = new Callback<o>() {
        @Override
        public void onResponse(Call<o> call, Response<o> response) {
            d.e.e.f_2 gson = new d.e.e.f_2();
            if (response.isSuccessful() && response.body() != null) {
                energyCompare = new EnergyCompare();
                l_2 energyElement = response.body().get("energyCompare");
                Set<Map.Entry<String, l_2>> energyCompareInterval = energyElement.f().n();
                // energyCompare has already been replaced here, so an empty result leaves the
                // field holding an empty object that the manager is never given.
                if (energyCompareInterval.isEmpty()) {
                    setVisibility(GONE);
                    return;
                }

                for (Map.Entry<String, l_2> entry : energyCompareInterval) {
                    CompareEnergyElement m = new CompareEnergyElement();
                    m.setTitle(entry.getKey());
                    o intervalObject = entry.getValue().f();

                    // Intervals failing this xAxis check are dropped; for keys xAxis, A and B, one
                    // element is added and A and B are each passed with its x axis.
                    if (intervalObject.c("xAxis")) {
                        List xAxis = gson.a(intervalObject.get("xAxis"), List.class);
                        m.setxAxies(xAxis);
                        Set<Map.Entry<String, l_2>> innerMap = entry.getValue().f().n();
                        for (Map.Entry<String, l_2> iter : innerMap) {
                            // Case is ignored, so a key such as XAXIS is skipped as well.
                            if (iter.getKey().equalsIgnoreCase("xAxis")) continue;
                            Map valuesMap = gson.a(iter.getValue(), Map.class);
                            m.putAndFillIntervalDataMap(entry.getKey(), m.getxAxis(), iter.getKey(), valuesMap);
                        }
                        energyCompare.getCompareEnergyElementList().add(m);
                    }
                }
                manager.a(energyCompare);
                manager.a(view);
            } else {
                setVisibility(GONE);
                com.evnelio.common.utils.b.b("comparative response error");
            }
        }

        @Override
        public void onFailure(Call<o> call, Throwable t) {
            // Retrofit also reports a cancelled call here, so a request cancelled by loadData only
            // logs and leaves visibility unchanged.
            com.evnelio.common.utils.b.b(t.getMessage());
        }
    };

    public void loadData(long widgetId) {
        if (call != null) {
            // Cancel the earlier request so its response cannot overwrite the newer one; a
            // Retrofit call runs only once, so each load builds a new one.
            call.cancel();
        }
        call = z.n().i().c(widgetId);
        d.f.a.r.l_2.a(call, callback);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saving before setup is a no-op instead of a NullPointerException.
        if (manager == null) return;
        manager.a(outState);
    }
}
