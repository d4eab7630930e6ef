/*
 * Shows one pager page of energy charts for a period, with the page's chart types given as a list
 * of names. onCreate builds one chart view per listed type, and onCreateView places those views
 * into the inflated layout through bindCharts. onActivityCreated then loads chart data on a
 * background thread and applies it on the main thread. Merge and split mode is shared by every
 * page through the static BillingPeriodAdapter.showTotals flag and a broadcast, and each page
 * refreshes its layouts when the broadcast arrives. The fragment is also the listener that mirrors
 * a selection across its charts and the data source for the energy balance view.
 */
package app.dashboard.charts2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.charts.activities.ChartsActivity;
import com.evnelio.common.charts.views.BaseChartView;
import com.evnelio.common.charts.views.CombinedChartView;
import com.evnelio.common.charts.views.ConsumptionChartView;
import com.evnelio.common.charts.views.EnergyBalanceView;
import com.evnelio.common.charts.views.ProductionChartView;
import com.evnelio.common.charts.views.StorageChartView;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.utils.ChartModeKeys;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.cache.Cacheable;
import provider.DataProvider;
import app.chart.ChartEventListener;
import app.ui.adapters2.BillingPeriodAdapter;
import dashboard.ChartsDataSource;
import chart.ChartRepository;
import core.AppContextHolder;
import core.R;
import app.dashboard.charts3.TranslationManager;

/**
 * onCreate passes this instance to every chart factory, so chart selections come back to
 * onValueSelected. applyChartData hands it to the energy balance view, which pulls its data
 * through requestChartData.
 */
public class ChartsFragment extends Fragment implements ChartEventListener, DataProvider {
  /**
   * Evaluated once, when the class loads, from the context held by AppContextHolder, so that
   * holder must already have a context at that point. Tablets get 220 and other devices 170.
   */
  public static final float CHART_HEIGHT =
      UiUtils.isTablet(AppContextHolder.getInstance().getContext()) ? 220.0F : 170.0F;
  /**
   * Each chart view field stays null unless its type name is in chartTypes when onCreate runs,
   * which is why every later use null-checks it.
   */
  private BaseChartView combinedChart;
  private BaseChartView productionChart;
  private BaseChartView consumptionChart;
  private boolean siteWithMeter = false;
  private BaseChartView batteryChart;
  private EnergyBalanceView energyBalanceView;
  /**
   * Its getTimePeriod() value selects the chart flavour throughout: period 0 uses line chart
   * controllers and any other period uses bar chart controllers.
   */
  private EnergySpanInfo energySpanInfo;
  /**
   * Written on whichever thread the repository calls back on, and read on the main thread in
   * applyChartData.
   */
  private DashboardCharts dashboardCharts;
  private long siteId;
  private String siteType;
  private boolean storageEnabled;
  private boolean interactive;
  /**
   * Together these identify the newest page: the page is last when pagerPosition equals pagerCount
   * - 1, for example position 6 of count 7.
   */
  private int pagerPosition, pagerCount;
  private BillingCycleData billingCycleData;
  private TimeZone timeZone;
  /**
   * After onCreate this list is never null; a missing argument becomes an empty list. Recognised
   * names are "combined", "production", "consumption", "battery" and "energy_balance".
   */
  private ArrayList<String> chartTypes;
  /**
   * The four legend fields stay null until setupPagerTabs runs inside bindCharts, so
   * updateMergeButton and setupMergeButton work only after the view is bound.
   */
  private View legendFirst;
  private View legendSecond;
  private View legendThird;
  private View legendFourth;
  /**
   * Registered on the activity in onCreate and unregistered in onDestroy. Any page's merge button
   * sends this broadcast, so every registered page, including the sender, re-applies the mode.
   * getView() can be null here, and updateMergeButton then does nothing.
   */
  private BroadcastReceiver modeChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshModeButton(ChartsFragment.this, getView());
    }
  };

  /**
   * Loads the page's charts on a new thread. The result is stored in dashboardCharts even if the
   * fragment has been detached, but it is applied to the views only when isAdded() is true at
   * callback time.
   */
  private void loadDashboardCharts() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ChartRepository.getInstance().loadCharts(energySpanInfo, billingCycleData, new ChartRepository.ChartListener() {
          @Override
          public void onCharts(Cacheable items) {
            // The cast assumes the repository hands back a DashboardCharts for this listener; any
            // other Cacheable type would throw ClassCastException on the callback thread.
            dashboardCharts = (DashboardCharts) items;
            if (isAdded()) {
              // View updates must happen on the UI thread, and this callback can arrive on the
              // worker thread, so the update is posted to the main looper.
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  applyChartDataOnMain(ChartsFragment.this);
                }
              });
            }
          }

          @Override
          public void onFailure3() {

          }
        });
      }
    }).start();
  }

  /**
   * Packs every argument into a Bundle under the same keys that onCreate and onSaveInstanceState
   * use, so the state survives recreation of the fragment.
   */
  public static ChartsFragment newInstance(EnergySpanInfo info, long siteId, String siteType,
      boolean interactive, final int position, final int count,
      final BillingCycleData billingCycleData,
      final ArrayList<String> chartTypes, final TimeZone timeZone,
      final boolean storageEnabled, final boolean siteWithMeter) {
    ChartsFragment fragment = new ChartsFragment();
    Bundle args = new Bundle();
    args.putParcelable("energy_span_info", info);
    args.putLong("site_id", siteId);
    args.putString("SITE_TYPE", siteType);
    args.putBoolean("is_interactive", interactive);
    args.putInt("pager_position", position);
    args.putInt("pager_count", count);
    args.putParcelable("billing_cycle_data", billingCycleData);
    // A null chartTypes is left out of the Bundle; onCreate then substitutes an empty list, which
    // shows no charts at all.
    if (chartTypes != null) {
      args.putStringArrayList("charts_type", chartTypes);
    }
    args.putSerializable("time_zone", timeZone);
    args.putBoolean("is_storage_enabled", storageEnabled);
    args.putBoolean("is_site_with_meter", siteWithMeter);
    fragment.setArguments(args);
    return fragment;
  }

  private void requestData() {
    loadDashboardCharts();
  }

  /**
   * Pushes the same data, span and billing cycle to every chart that exists. The energy balance
   * view gets this fragment as its provider instead and fetches its data separately through
   * requestChartData.
   */
  private void applyChartData() {
    if (combinedChart != null) {
      combinedChart.updateCharts(dashboardCharts, energySpanInfo, billingCycleData);
    }
    if (productionChart != null) {
      productionChart.updateCharts(dashboardCharts, energySpanInfo, billingCycleData);
    }
    if (consumptionChart != null) {
      consumptionChart.updateCharts(dashboardCharts, energySpanInfo, billingCycleData);
    }
    if (batteryChart != null) {
      batteryChart.updateCharts(dashboardCharts, energySpanInfo, billingCycleData);
    }
    if (energyBalanceView != null) {
      energyBalanceView.setEnergyBalanceProvider(this);
    }
    // On the latest daily page, highlight the most recent data point
    if (dashboardCharts != null && energySpanInfo.getTimePeriod() == 0 && !interactive &&
        pagerPosition == pagerCount - 1) {
      // The latest x value is used both for the Entry and for a Highlight on dataset 0. Example:
      // with pagerCount 5, only position 4, at period 0 and when not interactive, gets the
      // highlight.
      float latestEntry = dashboardCharts.getLatestDataEntry();
      // A chart that is missing, or that has no line controller, is skipped, so a partial set of
      // charts still receives the highlight.
      if (combinedChart != null && combinedChart.getLineChartController() != null) {
        combinedChart.getLineChartController()
            .highlightValue(new Entry(latestEntry, 0), new Highlight(latestEntry, 0, 0));
      }
      if (consumptionChart != null && consumptionChart.getLineChartController() != null) {
        consumptionChart.getLineChartController()
            .highlightValue(new Entry(latestEntry, 0), new Highlight(latestEntry, 0, 0));
      }
      if (productionChart != null && productionChart.getLineChartController() != null) {
        productionChart.getLineChartController()
            .highlightValue(new Entry(latestEntry, 0), new Highlight(latestEntry, 0, 0));
      }
      if (batteryChart != null && batteryChart.getLineChartController() != null) {
        batteryChart.getLineChartController()
            .highlightValue(new Entry(latestEntry, 0), new Highlight(latestEntry, 0, 0));
      }

    }
  }

  /**
   * Requires setupPagerTabs to have run first, because legendFirst and the other legend fields are
   * assigned there. bindCharts calls it in that order. A click flips the process-wide
   * BillingPeriodAdapter.showTotals flag and writes it with commit(), which is synchronous, so the stored
   * mode matches before the broadcast goes out.
   */
  private void setupMergeButton(View parent) {
    // Shows the toggle and hides legendFirst regardless of what setupPagerTabs chose.
    // updateMergeButton then applies the current showTotals value to the layouts and the button
    // label.
    final Button buttonUnmergeGraphs = parent.findViewById(R.id.button_unmerge_graphs);
    buttonUnmergeGraphs.setVisibility(View.VISIBLE);
    legendFirst.setVisibility(View.GONE);
    updateMergeButton(parent);
    buttonUnmergeGraphs.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The flag is static, so flipping it changes the mode for every page at once, not just
        // this fragment.
        BillingPeriodAdapter.showTotals = !BillingPeriodAdapter.showTotals;
        AppContextHolder.getInstance().getContext()
            .getSharedPreferences("is_legend_expanded", 0)
            .edit()
            .putBoolean("is_in_merge_mode", BillingPeriodAdapter.showTotals)
            .commit();

        FirebaseAnalytics firebaseAnalytics =
            FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

        Bundle bundle = new Bundle();
        // The label records the direction of the switch: becoming totals logs SPLIT_TO_MERGED. The
        // user property records the mode now in effect.
        bundle.putString("label",
            BillingPeriodAdapter.showTotals ? ChartModeKeys.SPLIT_TO_MERGED : ChartModeKeys.MERGED_TO_SPLIT);

        firebaseAnalytics.logEvent(ChartModeKeys.SWITCH_MERGED_CHARTS_MODE_KEY, bundle);
        firebaseAnalytics
            .setUserProperty("Charts_Mode", BillingPeriodAdapter.showTotals ? ChartModeKeys.MERGED : ChartModeKeys.SPLIT);
        // This page does not update itself directly. Its own modeChangeReceiver gets this
        // broadcast along with every other registered page and calls updateMergeButton.
        getContext().sendBroadcast(new Intent("handle_merge_unmerge_graphs_button"));
      }
    });
  }

  /**
   * Sets legend visibility from the number of chart types, and hides every legend on interactive
   * pages. legendFirst needs at least two types and no "combined"; legendSecond needs three or
   * more, legendThird four or more, and legendFourth five or more. Example: [production,
   * consumption, battery] shows first and second and hides third and fourth.
   */
  private void setupPagerTabs(View parent) {
    legendFirst = parent.findViewById(R.id.legend_first);
    legendSecond = parent.findViewById(R.id.legend_second);
    legendThird = parent.findViewById(R.id.legend_third);
    legendFourth = parent.findViewById(R.id.legend_fourth);

    parent.findViewById(R.id.chart_legend1);
    parent.findViewById(R.id.chart_legend2);
    parent.findViewById(R.id.chart_legend3);
    parent.findViewById(R.id.chart_legend4);

    legendFirst.setVisibility(interactive || chartTypes.size() <= 1 || chartTypes.contains("combined") ? View.GONE : View.VISIBLE);
    legendSecond.setVisibility(interactive || chartTypes.size() <= 2 ? View.GONE : View.VISIBLE);
    legendThird.setVisibility(interactive || chartTypes.size() <= 3 ? View.GONE : View.VISIBLE);
    legendFourth.setVisibility(interactive || chartTypes.size() <= 4 ? View.GONE : View.VISIBLE);
  }

  /**
   * For each known type, shows its frame and attaches the chart view, or hides the frame when the
   * type is absent. setupChartLayout leaves each line or bar chart hidden behind its progress bar,
   * and the end of this method reveals it either at once or after the daily totals arrive.
   */
  private void bindCharts(final View parent) {
    final FrameLayout combinedLayout = parent.findViewById(R.id.combined_layout);
    final FrameLayout productionLayout = parent.findViewById(R.id.production_layout);
    final FrameLayout consumptionLayout = parent.findViewById(R.id.consumption_layout);
    final FrameLayout batteryLayout = parent.findViewById(R.id.battery_layout);
    final FrameLayout energyBalanceLayout = parent.findViewById(R.id.energy_balance_layout);
    final ProgressBar combinedProgress = parent.findViewById(R.id.combined_progr);
    final ProgressBar productionProgress = parent.findViewById(R.id.production_progr);
    final ProgressBar consumptionProgress = parent.findViewById(R.id.consumption_progr);
    final ProgressBar batteryProgress = parent.findViewById(R.id.battery_progr);
    final ProgressBar energyBalanceProgress = parent.findViewById(R.id.energy_balance_progr);
    final Button buttonUnmergeGraphs = parent.findViewById(R.id.button_unmerge_graphs);

    setupPagerTabs(parent);
    // The VISIBLE set here can be overridden inside setupChartLayout, where MSC mode lets the
    // merge flag decide between the combined chart and the split charts.
    if (chartTypes.contains("combined")) {
      combinedLayout.setVisibility(View.VISIBLE);
      setupChartLayout(parent, combinedLayout, combinedChart, combinedProgress);
    } else {
      combinedLayout.setVisibility(View.GONE);
    }
    if (chartTypes.contains("production")) {
      productionLayout.setVisibility(View.VISIBLE);
      setupChartLayout(parent, productionLayout, productionChart, productionProgress);
    } else {
      productionLayout.setVisibility(View.GONE);
    }
    if (chartTypes.contains("consumption")) {
      consumptionLayout.setVisibility(View.VISIBLE);
      setupChartLayout(parent, consumptionLayout, consumptionChart, consumptionProgress);
    } else {
      consumptionLayout.setVisibility(View.GONE);
    }

    if (chartTypes.contains("battery")) {
      batteryLayout.setVisibility(View.VISIBLE);
      setupBatteryChart(parent, batteryLayout, batteryChart, batteryProgress);
    } else {
      batteryLayout.setVisibility(View.GONE);
    }

    if (chartTypes.contains("energy_balance")) {
      energyBalanceLayout.setVisibility(View.VISIBLE);
      setupEnergyBalance(parent, energyBalanceLayout, energyBalanceView, energyBalanceProgress);
    } else {
      energyBalanceLayout.setVisibility(View.GONE);
    }

    // Must run after setupPagerTabs, because it hides legendFirst and updateMergeButton touches
    // the other legends. It is skipped inside ChartsActivity.
    if (chartTypes.contains("combined") && !(getActivity() instanceof ChartsActivity)) {
      setupMergeButton(parent);
    }
    Calendar nowCalendar = Calendar.getInstance(timeZone);
    // isToday is true only when DateUtils2.daysBetween returns 1 between the period start and the
    // current time in the page's time zone.
    int daysCountToNow =
        DateUtils2.daysBetween(energySpanInfo.getPeriodStartDate(), nowCalendar) - 1;
    final boolean isToday = daysCountToNow == 0;
    // Only period 0 waits for totals; the charts stay invisible behind their progress bars until
    // one of the two callbacks below runs. Other periods reveal them immediately in the else
    // branch.
    if (energySpanInfo.getTimePeriod() == 0) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          ChartRepository.getInstance().loadDailyTotals(isToday, timeZone, new ChartRepository.TotalsListener() {
            @Override
            public void onFailure2() {
              // On failure the charts are still revealed, just without high values, so the
              // progress bars do not spin forever.
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  if (combinedChart != null) {
                    combinedChart.setVisibility(View.VISIBLE);
                    combinedProgress.setVisibility(View.GONE);
                  }
                  if (consumptionChart != null) {
                    consumptionChart.setVisibility(View.VISIBLE);
                    consumptionProgress.setVisibility(View.GONE);
                  }
                  if (productionChart != null) {
                    productionChart.setVisibility(View.VISIBLE);
                    productionProgress.setVisibility(View.GONE);
                  }
                }
              });
            }

            @Override
            public void onTotals(final float totalProduction, final float totalConsumption) {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  // Both totals go to the consumption and production charts. The production
                  // chart's condition is written the other way round but selects the same label as
                  // the consumption chart's for either value of isToday.
                  final String prefixYesterday = TranslationManager.getInstance().translate(
                      "API_MyEvneLio_Dashboard_Chart_Yesterday_High_Label__MAX_25");
                  final String prefixToday =
                      TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Chart_Today_High_Label__MAX_25");
                  // Unlike the failure path, the combined chart is revealed here only when it has
                  // a line controller, and it gets no high values.
                  if (combinedChart != null && combinedChart.getLineChartController() != null) {
                    combinedChart.setVisibility(View.VISIBLE);
                    combinedProgress.setVisibility(View.GONE);
                  }
                  if (consumptionChart != null &&
                      consumptionChart.getLineChartController() != null) {
                    consumptionChart.getLineChartController()
                        .showHighValues(totalConsumption, totalProduction, isToday ? prefixYesterday : prefixToday);
                    consumptionChart.setVisibility(View.VISIBLE);
                    consumptionProgress.setVisibility(View.GONE);
                  }
                  if (productionChart != null &&
                      productionChart.getLineChartController() != null) {
                    productionChart.getLineChartController()
                        .showHighValues(totalConsumption, totalProduction, !isToday ? prefixToday : prefixYesterday);
                    productionChart.setVisibility(View.VISIBLE);
                    productionProgress.setVisibility(View.GONE);
                  }
                }
              });
            }
          });
        }
      }).start();
    } else {
      if (combinedChart != null) {
        combinedChart.setVisibility(View.VISIBLE);
        combinedProgress.setVisibility(View.GONE);
      }
      if (consumptionChart != null) {
        consumptionChart.setVisibility(View.VISIBLE);
        consumptionProgress.setVisibility(View.GONE);
      }
      if (productionChart != null) {
        productionChart.setVisibility(View.VISIBLE);
        productionProgress.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Chart views are created once in onCreate and can outlive a view recreation. Removing and then
   * re-adding at index 0 keeps one copy in this frame, placed beneath the frame's other children.
   * The progress bar is hidden only when a view exists.
   */
  private void setupEnergyBalance(View parent, final FrameLayout energyBalanceLayout,
      EnergyBalanceView energyBalanceView, final ProgressBar energyBalanceProgress) {
    if (energyBalanceView != null) {
      energyBalanceLayout.removeView(energyBalanceView);
      energyBalanceLayout.addView(energyBalanceView, 0);
      energyBalanceProgress.setVisibility(View.GONE);
    }
    energyBalanceLayout.setVisibility(energyBalanceView != null ? View.VISIBLE : View.GONE);
  }

  /**
   * Does nothing for a null parent, which the receiver can pass after the view is gone. With
   * showTotals true, the combined layout and legendSecond show, while production, consumption and
   * legends three and four hide. False reverses this, and the button text switches between the
   * translated split and merge labels.
   */
  private void updateMergeButton(View parent) {
    if (parent != null) {
      final FrameLayout combinedLayout = parent.findViewById(R.id.combined_layout);
      final FrameLayout productionLayout = parent.findViewById(R.id.production_layout);
      final FrameLayout consumptionLayout = parent.findViewById(R.id.consumption_layout);
      final Button buttonUnmergeGraphs = parent.findViewById(R.id.button_unmerge_graphs);

      combinedLayout.setVisibility(BillingPeriodAdapter.showTotals ? View.VISIBLE : View.GONE);
      legendSecond.setVisibility(BillingPeriodAdapter.showTotals ? View.VISIBLE : View.GONE);
      productionLayout.setVisibility(BillingPeriodAdapter.showTotals ? View.GONE : View.VISIBLE);
      consumptionLayout.setVisibility(BillingPeriodAdapter.showTotals ? View.GONE : View.VISIBLE);
      legendThird.setVisibility(BillingPeriodAdapter.showTotals ? View.GONE : View.VISIBLE);
      legendFourth.setVisibility(BillingPeriodAdapter.showTotals ? View.GONE : View.VISIBLE);
      buttonUnmergeGraphs.setText(TranslationManager.getInstance().translate(BillingPeriodAdapter.showTotals ?
          "API_MyEvneLio_Dashboard_Split_Graphs__MAX_20" : "API_MyEvneLio_Dashboard_Merge_Graphs__MAX_20"));
    }
  }

  /**
   * Shows the progress bar while the chart is attached, then resizes after the chart's next layout
   * pass, which the post call waits for. Interactive pages at period 0 get height 0 with weight 1,
   * so the chart fills the remaining space of the LinearLayout parent. All other cases wrap
   * content.
   */
  private void setupBatteryChart(View parent, final FrameLayout batteryLayout,
      BaseChartView batteryChart, final ProgressBar batteryProgress) {
    if (batteryChart != null) {
      batteryProgress.setVisibility(View.VISIBLE);
      batteryLayout.removeView(batteryChart);
      batteryLayout.addView(batteryChart, 0);
      batteryChart.post(new Runnable() {
        @Override
        public void run() {
          if (energySpanInfo.getTimePeriod() == 0) {
            if (interactive) {
              batteryLayout.setLayoutParams(
                  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            } else {
              batteryLayout.setLayoutParams(
                  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            }
          } else {
            batteryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
          }
          batteryLayout.requestLayout();
          batteryProgress.setVisibility(View.GONE);
        }
      });
    }
    // The layout shows only when the view exists and "battery" is listed. bindCharts calls this
    // only in the second case, so here the view decides.
    batteryLayout.setVisibility(
        batteryChart != null && chartTypes.contains("battery") ? View.VISIBLE : View.GONE);
  }

  /**
   * The chart is set INVISIBLE, not GONE, so it keeps its place in layout while the progress bar
   * covers it. The posted resize gives a lone chart in ChartsActivity all remaining height with
   * weight 1, and otherwise wraps content.
   */
  private void setupChartLayout(final View parent, final FrameLayout layout, View chartView, final ProgressBar progress) {
    if (chartView != null) {
      progress.setVisibility(View.VISIBLE);
      chartView.setVisibility(View.INVISIBLE);
      layout.removeView(chartView);
      layout.addView(chartView, 0);
      parent.post(new Runnable() {
        @Override
        public void run() {
          if (getActivity() instanceof ChartsActivity && chartTypes.size() == 1) {
            layout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
          } else {
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
          }
          layout.requestLayout();
        }
      });
    }

    // In MSC mode outside ChartsActivity, showTotals chooses between the combined layout and the
    // split layouts. A view that matches none of the three fields keeps its current visibility.
    if (ChartRepository.getInstance().isMscMode() && !(getActivity() instanceof ChartsActivity)) {
      if (chartView == null) {
        layout.setVisibility(View.GONE);
      } else if (chartView == combinedChart) {
        layout.setVisibility(BillingPeriodAdapter.showTotals ? View.VISIBLE : View.GONE);
      } else if (chartView == productionChart || chartView == consumptionChart) {
        layout.setVisibility(BillingPeriodAdapter.showTotals ? View.GONE : View.VISIBLE);
      }
    } else {
      layout.setVisibility(chartView != null ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Static relay so the anonymous receiver can reach the private updateMergeButton.
   */
  static void refreshModeButton(ChartsFragment fragment, View parent) {
    fragment.updateMergeButton(parent);
  }

  /**
   * Returns true only when no chart reports a zoom and, on a single-chart page, that chart's
   * viewport X scale is exactly 1. For example, a lone production chart scaled to 2 returns false.
   * Each existing chart is expected to have the controller for its period, because the zoom checks
   * call it without a null test.
   */
  public boolean isAtDefaultZoom() {
    if (energySpanInfo.getTimePeriod() == 0) {
      // Stops at the first zoomed chart
      boolean anyZoomed = (combinedChart != null && combinedChart.getLineChartController().isZoomed())
          || (productionChart != null && productionChart.getLineChartController().isZoomed())
          || (consumptionChart != null && consumptionChart.getLineChartController().isZoomed())
          || (batteryChart != null && batteryChart.getLineChartController().isZoomed());
      // When there are several charts, or the single chart has no controller or chart yet, only
      // the zoom flags decide.
      if (getSingleChartView() == null || getSingleChartView().getLineChartController() == null || getSingleChartView().getLineChartController().getChart() == null) {
        return !anyZoomed;
      }
      return (getSingleChartView() != null ? getSingleChartView().getLineChartController().getChart().getViewPortHandler()
          .getScaleX() : 1) == 1 && !anyZoomed;
    } else {
      boolean anyZoomed = (combinedChart != null && combinedChart.getBarChartController().isZoomed())
          || (productionChart != null && productionChart.getBarChartController().isZoomed())
          || (consumptionChart != null && consumptionChart.getBarChartController().isZoomed())
          || (batteryChart != null && batteryChart.getBarChartController().isZoomed());
      if (getSingleChartView() == null || getSingleChartView().getBarChartController() == null || getSingleChartView().getBarChartController().getChart() == null) {
        return !anyZoomed;
      }
      return (getSingleChartView() != null ? getSingleChartView().getBarChartController().getChart().getViewPortHandler()
          .getScaleX() : 1) == 1 && !anyZoomed;
    }
  }

  /**
   * Requests data once the activity exists, which is after onCreateView has attached the chart
   * views, so applyChartData finds them in place.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    requestData();
  }

  /**
   * Returns a view only when exactly one type is listed. A lone "energy_balance" or an unknown
   * name returns null, as do empty and multi-type lists.
   */
  private BaseChartView getSingleChartView() {
    if (chartTypes == null) {
      return null;
    } else if (!chartTypes.isEmpty() && chartTypes.size() <= 1) {
      switch (chartTypes.get(0)) {
        case "combined": {
          return combinedChart;
        }
        case "production": {
          return productionChart;
        }
        case "consumption": {
          return consumptionChart;
        }
        case "battery": {
          return batteryChart;
        }
      }
    }
    return null;
  }

  /**
   * Mirrors a selection from the named chart onto every other existing chart, skipping the source
   * so it is not highlighted twice. Single-chart pages return at once. Period 0 uses line
   * controllers and other periods use bar controllers. An unknown chartType changes nothing.
   */
  @Override
  public void onValueSelected(Entry entry, Highlight highlight, String chartType) {
    if (chartTypes.size() == 1) {
      return;
    }
    if (energySpanInfo.getTimePeriod() == 0) {
      switch (chartType) {
        case "combined": {
          if (productionChart != null && productionChart.getLineChartController() != null) {
            productionChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (consumptionChart != null && consumptionChart.getLineChartController() != null) {
            consumptionChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (batteryChart != null && batteryChart.getLineChartController() != null) {
            batteryChart.getLineChartController().highlightValue(entry, highlight);
          }
        }
        break;
        case "production": {
          if (combinedChart != null && combinedChart.getLineChartController() != null) {
            combinedChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (consumptionChart != null && consumptionChart.getLineChartController() != null) {
            consumptionChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (batteryChart != null && batteryChart.getLineChartController() != null) {
            batteryChart.getLineChartController().highlightValue(entry, highlight);
          }
        }
        break;
        case "consumption": {
          if (combinedChart != null && combinedChart.getLineChartController() != null) {
            combinedChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (productionChart != null && productionChart.getLineChartController() != null) {
            productionChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (batteryChart != null && batteryChart.getLineChartController() != null) {
            batteryChart.getLineChartController().highlightValue(entry, highlight);
          }
        }
        break;
        case "battery": {
          if (combinedChart != null && combinedChart.getLineChartController() != null) {
            combinedChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (productionChart != null && productionChart.getLineChartController() != null) {
            productionChart.getLineChartController().highlightValue(entry, highlight);
          }
          if (consumptionChart != null && consumptionChart.getLineChartController() != null) {
            consumptionChart.getLineChartController().highlightValue(entry, highlight);
          }
        }
        break;
      }
    } else {
      switch (chartType) {
        case "combined": {
          if (productionChart != null && productionChart.getBarChartController() != null) {
            productionChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (consumptionChart != null && consumptionChart.getBarChartController() != null) {
            consumptionChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (batteryChart != null && batteryChart.getBarChartController() != null) {
            batteryChart.getBarChartController().highlightValue(entry, highlight);
          }
        }
        break;
        case "production": {
          if (combinedChart != null && combinedChart.getBarChartController() != null) {
            combinedChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (consumptionChart != null && consumptionChart.getBarChartController() != null) {
            consumptionChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (batteryChart != null && batteryChart.getBarChartController() != null) {
            batteryChart.getBarChartController().highlightValue(entry, highlight);
          }
        }
        break;
        case "consumption": {
          if (combinedChart != null && combinedChart.getBarChartController() != null) {
            combinedChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (productionChart != null && productionChart.getBarChartController() != null) {
            productionChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (batteryChart != null && batteryChart.getBarChartController() != null) {
            batteryChart.getBarChartController().highlightValue(entry, highlight);
          }
        }
        break;
        case "battery": {
          if (combinedChart != null && combinedChart.getBarChartController() != null) {
            combinedChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (productionChart != null && productionChart.getBarChartController() != null) {
            productionChart.getBarChartController().highlightValue(entry, highlight);
          }
          if (consumptionChart != null && consumptionChart.getBarChartController() != null) {
            consumptionChart.getBarChartController().highlightValue(entry, highlight);
          }
        }
        break;
      }
    }
  }

  @Override
  public void onNothingSelected(String chartType) {

  }

  /**
   * Each call starts its own repository load. Both outcomes are delivered on the main thread, and
   * the callback is checked for null there. The loading flag is read when the posted runnable
   * runs, not when the data arrives.
   */
  @Override
  public void requestChartData(final DataProvider.DataCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ChartRepository.getInstance().loadCharts(energySpanInfo, billingCycleData, new ChartRepository.ChartListener() {
          @Override
          public void onFailure3() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                if (callback != null) {
                  callback.onError("Failed to get data from ChartsRepo");
                }
              }
            });
          }

          @Override
          public void onCharts(final Cacheable items) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                ChartsDataSource src = new ChartsDataSource((DashboardCharts) items, ChartRepository.getInstance().isLoading());
                if (callback != null) {
                  callback.onDataLoaded(src);
                }
              }
            });
          }
        });
      }
    }).start();
  }

  /**
   * Arguments take priority; saved state is read only when there are no arguments. Both branches
   * read the same keys and replace a missing chartTypes with an empty list, which keeps the
   * contains checks below from failing.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      energySpanInfo = getArguments().getParcelable("energy_span_info");
      siteId = getArguments().getLong("site_id");
      siteType = getArguments().getString("SITE_TYPE");
      interactive = getArguments().getBoolean("is_interactive", false);
      pagerPosition = getArguments().getInt("pager_position");
      pagerCount = getArguments().getInt("pager_count");
      billingCycleData = getArguments().getParcelable("billing_cycle_data");
      chartTypes = getArguments().getStringArrayList("charts_type");
      timeZone = (TimeZone) getArguments().getSerializable("time_zone");
      if (chartTypes == null) {
        chartTypes = new ArrayList<>();
      }
      storageEnabled = getArguments().getBoolean("is_storage_enabled", false);
      siteWithMeter = getArguments().getBoolean("is_site_with_meter", false);
    } else if (savedInstanceState != null) {
      energySpanInfo = savedInstanceState.getParcelable("energy_span_info");
      siteId = savedInstanceState.getLong("site_id");
      siteType = savedInstanceState.getString("SITE_TYPE");
      interactive = savedInstanceState.getBoolean("is_interactive", false);
      pagerPosition = savedInstanceState.getInt("pager_position");
      pagerCount = savedInstanceState.getInt("pager_count");
      billingCycleData = savedInstanceState.getParcelable("billing_cycle_data");
      chartTypes = savedInstanceState.getStringArrayList("charts_type");
      timeZone = (TimeZone) savedInstanceState.getSerializable("time_zone");
      if (chartTypes == null) {
        chartTypes = new ArrayList<>();
      }
      storageEnabled = savedInstanceState.getBoolean("is_storage_enabled", false);
      siteWithMeter = savedInstanceState.getBoolean("is_site_with_meter", false);
    }
    // Chart views are built here, once per fragment instance, rather than in onCreateView, so
    // bindCharts can re-attach the same views when the view is rebuilt. The battery factory always
    // gets true for its last argument, where the others get storageEnabled.
    if (chartTypes.contains("combined")) {
      combinedChart =
          CombinedChartView.createCombinedChart(ChartsFragment.this.getContext(), energySpanInfo, siteId, siteType,
              interactive, pagerPosition, timeZone, this, storageEnabled);
    }
    if (chartTypes.contains("production")) {
      productionChart =
          ProductionChartView.createProductionChart(ChartsFragment.this.getContext(), energySpanInfo, siteId, siteType,
              interactive, pagerPosition, timeZone, this, storageEnabled);
    }
    if (chartTypes.contains("consumption")) {
      consumptionChart =
          ConsumptionChartView.createConsumptionChart(ChartsFragment.this.getContext(), energySpanInfo, siteId, siteType,
              interactive, pagerPosition, timeZone, this, storageEnabled);
    }
    if (chartTypes.contains("battery")) {
      batteryChart =
          StorageChartView.createStorageChart(ChartsFragment.this.getContext(), energySpanInfo, siteId, siteType,
              interactive, pagerPosition, timeZone, this, true);
    }

    if (chartTypes.contains("energy_balance")) {
      // The energy balance view registers its own legend receiver, and onDestroy unregisters it.
      energyBalanceView = EnergyBalanceView.create(getContext());
      energyBalanceView.registerLegendReceiver();
    }
    // The receiver is registered on the activity rather than the fragment, so it lives until
    // onDestroy, across view recreation.
    if (getActivity() != null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("handle_merge_unmerge_graphs_button");
      getActivity().registerReceiver(modeChangeReceiver, intentFilter);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_charts, container, false);
    bindCharts(view);
    return view;
  }

  @Override
  public void onDestroy() {
    // Unregisters from the same activity used for registration in onCreate, before the superclass
    // teardown runs.
    if (getActivity() != null) {
      getActivity().unregisterReceiver(modeChangeReceiver);
    }
    super.onDestroy();
    if (energyBalanceView != null) {
      energyBalanceView.unregisterLegendReceiver();
    }
  }

  @Override
  public void onPause() {
    if (getActivity() != null) {
      // Controllers are paused only when hosted by ChartsActivity and that activity is still at
      // least RESUMED. Both line and bar controllers are paused for every chart that exists.
      boolean isActivityResumed =
          getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
      if (getActivity() instanceof ChartsActivity && isActivityResumed) {
        if (combinedChart != null && combinedChart.getLineChartController() != null) {
          combinedChart.getLineChartController().pause();
        }
        if (productionChart != null && productionChart.getLineChartController() != null) {
          productionChart.getLineChartController().pause();
        }
        if (consumptionChart != null && consumptionChart.getLineChartController() != null) {
          consumptionChart.getLineChartController().pause();
        }
        if (batteryChart != null && batteryChart.getLineChartController() != null) {
          batteryChart.getLineChartController().pause();
        }
        if (combinedChart != null && combinedChart.getBarChartController() != null) {
          combinedChart.getBarChartController().pause();
        }
        if (productionChart != null && productionChart.getBarChartController() != null) {
          productionChart.getBarChartController().pause();
        }
        if (consumptionChart != null && consumptionChart.getBarChartController() != null) {
          consumptionChart.getBarChartController().pause();
        }
        if (batteryChart != null && batteryChart.getBarChartController() != null) {
          batteryChart.getBarChartController().pause();
        }
      }
    }
    super.onPause();
  }

  /**
   * Writes the same keys newInstance uses, so onCreate can restore from either Bundle. chartTypes
   * is non-null after onCreate, so it is always saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("energy_span_info", energySpanInfo);
    outState.putLong("site_id", siteId);
    outState.putString("SITE_TYPE", siteType);
    outState.putBoolean("is_interactive", interactive);
    outState.putInt("pager_position", pagerPosition);
    outState.putInt("pager_count", pagerCount);
    outState.putParcelable("billing_cycle_data", billingCycleData);
    outState.putStringArrayList("charts_type", chartTypes);
    outState.putSerializable("time_zone", timeZone);
    outState.putBoolean("is_storage_enabled", storageEnabled);
    outState.putBoolean("is_site_with_meter", siteWithMeter);
  }

  /**
   * Static relay called from the posted runnable in loadDashboardCharts; it must run on the main
   * thread because applyChartData touches views.
   */
  static void applyChartDataOnMain(ChartsFragment fragment) {
    fragment.applyChartData();
  }
}
