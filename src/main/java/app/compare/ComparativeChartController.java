/*
 * Drives a tabbed pager of comparison charts with one page per element of the EnergyCompare list
 * and a translated label on each tab. The caller builds it, may call setContainer and
 * setEnergyCompare, then calls bindViews, which finds the views, builds the tabs, sets their
 * titles and shows the chart, in that order. saveState and restoreState carry the data and current
 * page across recreation of the activity. restoreState then posts refreshTask, which selects the
 * saved tab once the tab layout exists.
 */
package app.compare;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evnelio.common.models.ComparetiveChart.CompareEnergyElement;
import com.evnelio.common.models.ComparetiveChart.EnergyCompare;
import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.TranslationManager;
import app.chart.comparison.ComparativeChartFragment;
import app.monitor.views.ComparisonPagerAdapter;

public class ComparativeChartController {

    private View rootView;
    private TextView titleView;
    private ViewPager pager;
    private TabLayout tabLayout;
    private ComparisonPagerAdapter adapter;
    private int selectedTab;
    private EnergyCompare energyCompare;
    private Handler handler;
    private String tag;
    private TextView noDataView;
    private FragmentActivity fragment;
    private View container;
    private Boolean compareFlag;

    /**
     * Posted 100 ms after restoreState. It returns quietly if bindViews has not yet set tabLayout,
     * or if no tab exists at selectedTab.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (tabLayout == null) {
                return;
            }
            if (tabLayout.getTabAt(selectedTab) != null) {
                tabLayout.getTabAt(selectedTab).select();
            }
        }
    };

    /**
     * With no data, energyCompare stays null, so buildTabs and showChart do nothing until
     * setEnergyCompare supplies a value and the tabs are built.
     */
    public ComparativeChartController(Activity activity, int index, Boolean compareFlag, String tag) {
        this(activity, null, index, compareFlag, tag);
    }

    public ComparativeChartController(Activity activity, EnergyCompare energyCompare, int selectedTab, Boolean compareFlag, String tag) {
        // The activity must be a FragmentActivity or this cast throws; its support fragment
        // manager backs the pager adapter.
        fragment = (FragmentActivity) activity;
        this.energyCompare = energyCompare;
        this.selectedTab = selectedTab;
        this.compareFlag = compareFlag;
        this.tag = tag;
    }

    /**
     * Tab i gets the translation of "API_Comparative_" plus the title of element i. This lines up
     * because rebuildTabs adds the fragments in list order.
     */
    private void addTabTitles() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            String translate =TranslationManager.getInstance().translate("API_Comparative_".concat(energyCompare.getCompareEnergyElementList().get(i).getTitle()));
            tabLayout.getTabAt(i).setText(translate);
        }
    }

    private void showNoData() {
        tabLayout.setEnabled(false);
        noDataView.setText(TranslationManager.getInstance().translate("API_NO_DATA"));
        noDataView.setVisibility(View.VISIBLE);
        pager.setVisibility(View.GONE);
    }

    /**
     * With an empty list the no-data text replaces the pager, but the root view is still made
     * visible.
     */
    public void showChart() {
        if (energyCompare == null) {
            return;
        }
        if (energyCompare.getCompareEnergyElementList().size() == 0) {
            showNoData();
        }
        rootView.setVisibility(View.VISIBLE);
        if (pager != null) {
            pager.setCurrentItem(selectedTab);
        }
    }

    public ComparisonPagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * pager is null until bindViews runs, so this must not be called before it.
     */
    public int getCurrentTab() {
        return pager.getCurrentItem();
    }

    /**
     * The views must be found before buildTabs uses pager and tabLayout, and addTabTitles needs
     * the adapter that buildTabs creates.
     */
    public void bindViews(View rootView) {
        this.rootView = rootView.findViewById(R.id.comparative_chart_root);
        tabLayout = rootView.findViewById(R.id.comparative_interval_tabs);
        pager = rootView.findViewById(R.id.comparative_graph_pager);
        titleView = rootView.findViewById(R.id.comparative_view_title);
        titleView.setText(TranslationManager.getInstance().translate("API_Comparative_Title"));
        noDataView = rootView.findViewById(R.id.comparative_detail_graph_no_data);
        buildTabs();
        addTabTitles();
        showChart();
    }

    public void buildTabs() {
        rebuildTabs(false);
    }

    /**
     * Without force, an existing non-empty adapter is kept and a missing energyCompare skips the
     * build. With force, a new adapter is always built, so energyCompare must already be set.
     */
    public void rebuildTabs(boolean force) {
        if (!force) {
            if (adapter != null && adapter.getCount() > 0) {
                return;
            }
            if (energyCompare == null) {
                return;
            }
        }

        adapter = new ComparisonPagerAdapter(fragment.getSupportFragmentManager(), energyCompare, fragment, tag);

        for (int i = 0; i < energyCompare.getCompareEnergyElementList().size(); i++) {
            adapter.addFragment(ComparativeChartFragment.newInstance(energyCompare.getCompareEnergyElementList().get(i), compareFlag, i), TranslationManager.getInstance().translate("API_Comparative_".concat(energyCompare.getCompareEnergyElementList().get(i).getTitle())));
        }
        // setupWithViewPager creates the tabs from the adapter's pages. The shared container is
        // read at this point, so setContainer has to come before any rebuild for it to take
        // effect.
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        adapter.setSharedView(container);
    }

    /**
     * Acts only when the bundle holds the key that saveState writes, and the page falls back to 0
     * if missing. Selection is deferred through the handler rather than done here.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("comparative_energy")) {
            energyCompare = savedInstanceState.getParcelable("comparative_energy");
            selectedTab = savedInstanceState.getInt("comparative_fragment_position", 0);
            handler = new Handler();
            handler.postDelayed(refreshTask, 100);
        }
    }

    /**
     * Writes nothing until bindViews has found the pager, so a later restoreState keeps the
     * constructor's values.
     */
    public void saveState(Bundle outState) {
        if (pager != null) {
            outState.putParcelable("comparative_energy", energyCompare);
            outState.putInt("comparative_fragment_position", pager.getCurrentItem());
        }
    }

    public void setEnergyCompare(EnergyCompare energyCompare) {
        this.energyCompare = energyCompare;
    }

    public void setContainer(View container) {
        this.container = container;
    }

    /**
     * Throws if there is no tab at that index; the stored index is also used by a later showChart
     * or refreshTask.
     */
    public void selectTab(int tab) {
        selectedTab = tab;
        tabLayout.getTabAt(tab).select();
    }
}
