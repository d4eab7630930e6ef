/*
 * Shows energy charts in a swipeable pager, with period tabs, previous and next arrows, and a date
 * label for the page in view. bindHost stores the host activity, fragment and controller.
 * initialize then builds the adapter, registers the page callback, selects the saved tab and
 * scrolls to a pending page. updateDateLabel turns the current page's span into label text and
 * copies its start date into one of the controller's calendar fields. pendingPagerPosition is
 * shared by initialize and restoreState, and saveState and restoreState pass it and the tab index
 * through a Bundle.
 */
package app.dashboard.charts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.UiUtils;

import app.dashboard.charts2.ChartsFragment;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters2.BillingPeriodAdapter;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import chartstate.ChartStateSource;
import core.AppContextHolder;
import core.DimenRes;

public class PeriodGraphView extends LinearLayout implements ChartStateSource {
    public int lastTimePeriod;

    /**
     * Reports the chart as busy while the current page's chart is zoomed away from its default
     * zoom; with no adapter or no fragment at the current page it returns false.
     */
    @Override
    public boolean isChartBusy() {
        ChartsFragment f = getCurrentChartFragment();
        return f != null && !f.isAtDefaultZoom();
    }

    public interface TimeIntervalListener {
        void onTimeIntervalSelected(int tabPosition);
    }
    /**
     * A value of -2 marks this as unset; updateAdapter replaces it with the last page index when
     * it builds a new adapter.
     */
    private int defaultPosition;
    private TimeIntervalListener timeIntervalListener;
    ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * -1 means no pending page. scrollToPage treats -1 as the last page, and initialize and
     * restoreState reset it to -1 once it is applied.
     */
    private int pendingPagerPosition;
    private BillingPeriodAdapter pagerAdapter;
    private MultiChartsController controller;
    private WeakReference<Fragment> fragmentRef;
    private WeakReference<androidx.appcompat.app.AppCompatActivity> activityRef;

    // cached view references
    private androidx.viewpager2.widget.ViewPager2 graphPager;
    private TabLayout timeIntervalTabs;
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    private ConstraintLayout constraintContainer;
    private View noDataView;

    private ImageView leftArrow, rightArrow, arrowButton;
    private View navWrapper;

    /**
     * Returns early without an adapter, an app context or a span for the position. The time period
     * code chooses the label format and decides which controller calendar gets the span start: day
     * sets endCalendar, week sets currentCalendar and month sets startCalendar, while year and
     * billing cycle leave the controller unchanged.
     */
    private void updateDateLabel(int position) {
        if (pagerAdapter == null || AppContextHolder.getInstance().getContext() == null) return;

        EnergySpanInfo spanInfo = pagerAdapter.getSpanForPosition(position);
        if (spanInfo == null) return;

        Context context = AppContextHolder.getInstance().getContext();

        switch (spanInfo.getTimePeriod()) {
            case 0: { // day
                Calendar today = Calendar.getInstance(controller.getTimeZone2());
                // "today" uses the controller's time zone while the label is formatted in GMT.
                // Worked numbers: a daysBetween result of 1 gives days 0 (today) and 2 gives 1
                // (yesterday). Results 3 to 7 give a weekday name, and anything larger gives a
                // full date.
                int days = DateUtils2.daysBetween(spanInfo.getPeriodStartDate(), today) - 1;
                if (days == 0) {
                    dateLabel.setText(TranslationManager.getInstance().getString("API_Dashboard_Today"));
                } else if (days == 1) {
                    dateLabel.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Yesterday__MAX_15"));
                } else if (days < 7) {
                    dateLabel.setText(DateUtils2.formatDateWithTimeZone(context, spanInfo.getPeriodStartDate(), DateUtils2.getWeekdayPattern(context), "GMT"));
                } else {
                    dateLabel.setText(DateUtils2.formatDateWithTimeZone(context, spanInfo.getPeriodStartDate(), DateUtils2.getDatePattern(context), "GMT"));
                }
                controller.endCalendar = spanInfo.getPeriodStartDate();
                break;
            }
            case 1: // week
                controller.currentCalendar = spanInfo.getPeriodStartDate();
                setDateTimeRange(spanInfo);
                break;
            case 2: // month
                dateLabel.setText(DateUtils2.formatDateWithTimeZone(context, spanInfo.getPeriodStartDate(), DateUtils2.getMonthYearPattern(context), "GMT"));
                controller.startCalendar = spanInfo.getPeriodStartDate();
                break;
            case 3: // year
                dateLabel.setText(DateUtils2.formatDateWithTimeZone(AppContextHolder.getInstance().getContext(), spanInfo.getPeriodStartDate(), "yyyy", "GMT"));
                break;
            case 4: { // billing cycle
                setDateTimeRange(spanInfo);
                long startTime = spanInfo.getPeriodStartDate().getTimeInMillis();
                break;
            }
        }
    }

    /**
     * Needs bindHost to have run and the activity to still be reachable through the weak
     * reference.
     */
    private int getScreenWidth() {
        Point point = new Point();
        activityRef.get().getWindowManager().getDefaultDisplay().getSize(point);
        return point.x;
    }

    private void updateLayoutForOrientation(Configuration newConfig) {
        // Full width only for a non-tablet screen in portrait orientation
        boolean isSmallScreen = !UiUtils.isTablet(getContext() != null ? getContext() : AppContextHolder.getInstance().getContext());
        boolean useFullWidth = isSmallScreen && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

        // Scrollable tabs at full width let all five labels fit on a narrow phone. Fixed mode with
        // the tab width dimension is used everywhere else.
        if (timeIntervalTabs != null) {
            if (useFullWidth) {
                timeIntervalTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                timeIntervalTabs.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                timeIntervalTabs.setTabMode(TabLayout.MODE_FIXED);
                timeIntervalTabs.getLayoutParams().width = getResources().getDimensionPixelOffset(DimenRes.tabWidth);
            }
            timeIntervalTabs.requestLayout();
        }

        if (constraintContainer != null) {
            if (useFullWidth) {
                constraintContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // The container uses the same width as the tabs, so the two line up in both
                // layouts.
                constraintContainer.getLayoutParams().width = getResources().getDimensionPixelOffset(DimenRes.tabWidth);
            }
            constraintContainer.requestLayout();
        }

        // Arrow/nav widths based on useFullWidth
        if (leftArrow != null) {
            // All four arrow and nav views use 38 dp at full width and 60 dp otherwise, and the
            // pixel value is truncated to an int.
            leftArrow.getLayoutParams().width = (int) UiUtils.dpToPx(useFullWidth ? 38.0F : 60.0F, getContext());
            leftArrow.requestLayout();
        }
        if (rightArrow != null) {
            rightArrow.getLayoutParams().width = (int) UiUtils.dpToPx(useFullWidth ? 38.0F : 60.0F, getContext());
            rightArrow.requestLayout();
        }
        if (arrowButton != null) {
            arrowButton.getLayoutParams().width = (int) UiUtils.dpToPx(useFullWidth ? 38.0F : 60.0F, getContext());
            arrowButton.requestLayout();
        }
        if (navWrapper != null) {
            navWrapper.getLayoutParams().width = (int) UiUtils.dpToPx(useFullWidth ? 38.0F : 60.0F, getContext());
            navWrapper.requestLayout();
        }
    }

    private void setDateRangeText(EnergySpanInfo spanInfo, String timeZone) {
        Context context = AppContextHolder.getInstance().getContext();
        // Both ends of the range use the locale's date pattern in the given zone, joined as "start
        // - end".
        String dateRange = DateUtils2.formatDateWithTimeZone(context, spanInfo.getPeriodStartDate(), DateUtils2.getDatePattern(context), timeZone) + " - " + DateUtils2.formatDateWithTimeZone(context, spanInfo.getPeriodEndDate(), DateUtils2.getDatePattern(context), timeZone);
        dateLabel.setText(dateRange);
    }

    /**
     * Left is disabled only on page 0, and right only on the last page. With 5 pages, position 4
     * disables right and arrowButton, and with a single page both arrows are disabled. arrowButton
     * follows the right arrow but is also disabled when there is no adapter, while right stays
     * enabled in that case.
     */
    private void updateArrowStates(int position) {
        if (position == 0) {
            leftArrow.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
            leftArrow.setEnabled(false);
        } else {
            leftArrow.setImageTintList(ColorStateList.valueOf(0xFFFF3333));
            leftArrow.setEnabled(true);
        }
        if (pagerAdapter != null && position == pagerAdapter.getItemCount() - 1) {
            rightArrow.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
            rightArrow.setEnabled(false);
        } else {
            rightArrow.setImageTintList(ColorStateList.valueOf(0xFFFF3333));
            rightArrow.setEnabled(true);
        }
        arrowButton.setImageTintList((pagerAdapter == null || position == pagerAdapter.getItemCount() - 1)
                ? ColorStateList.valueOf(Color.LTGRAY)
                : ColorStateList.valueOf(0xFFFF3333));
        arrowButton.setEnabled(!(pagerAdapter == null || position == pagerAdapter.getItemCount() - 1));
    }

    private void setDateTimeRange(EnergySpanInfo spanInfo) {
        // Week and billing-cycle ranges are always shown in GMT.
        setDateRangeText(spanInfo, "GMT");
    }

    /**
     * Order matters. The adapter must exist before the label is drawn and before scrollToPage,
     * which reads it when the pending position is -1. setLastSelectedTab needs the tabs
     * from populateTabs, otherwise getTabAt returns null.
     */
    public void initialize() {
        updateAdapter();

        // Keeps one page on each side of the visible one created, so a swipe shows a chart that is
        // already built.
        graphPager.setOffscreenPageLimit(1);
        graphPager.registerOnPageChangeCallback(pageChangeCallback);

        updateDateLabel(graphPager.getCurrentItem());
        setLastSelectedTab(this.controller.getEnergySpanInfo().getDisplayedTimePeriod());

        scrollToPage(pendingPagerPosition);
        // Cleared so a later restoreState or initialize does not reuse a position that has already
        // been applied.
        pendingPagerPosition = -1;

        // Runs after scrollToPage, so the arrows match the page actually shown.
        updateArrowStates(graphPager.getCurrentItem());
    }

    protected PeriodGraphView() {super(null);}

    public View getChartsStickyHeader() {
        return chartsStickyHeader;
    }

    public MultiChartsController getController() {
        return controller;
    }

    /**
     * Can be null when no adapter exists, and the adapter's lookup may also yield null, which
     * isChartBusy allows for.
     */
    public ChartsFragment getCurrentChartFragment() {
        if (pagerAdapter != null) {
            return pagerAdapter.getFragmentAt(graphPager.getCurrentItem());
        }
        return null;
    }

    public int getCurrentItem() {
        // -1 signals that the pager view is not yet bound.
        return graphPager != null ? graphPager.getCurrentItem() : -1;
    }

    /**
     * Has the same precondition as getScreenWidth: the activity must still be held by its weak
     * reference.
     */
    public int getScreenHeight() {
        Point point = new Point();
        activityRef.get().getWindowManager().getDefaultDisplay().getSize(point);
        return point.y;
    }

    public View getmGraphNoData() {
        return graphNoData;
    }

    public ViewPager2 getmGraphPager() {
        return graphPager;
    }

    public View getmGraphPeriodWrapper() {
        return periodWrapper;
    }

    public BillingPeriodAdapter getmPagerAdapter() {
        return pagerAdapter;
    }

    public PeriodGraphView.TimeIntervalListener getmTimeIntervalListener() {
        return timeIntervalListener;
    }

    public TabLayout getmTimeIntervalTabs() {
        return timeIntervalTabs;
    }

    /**
     * Must run before initialize, because updateAdapter needs the controller and a host reference.
     * Activity and fragment are held weakly, while the controller is held strongly.
     */
    public void bindHost(androidx.appcompat.app.AppCompatActivity activity,
                         Fragment fragment,
                         MultiChartsController controller,
                         int pendingPagerPosition) {
        this.activityRef = new WeakReference<>(activity);
        this.fragmentRef = new WeakReference<>(fragment);
        this.controller  = controller;
        try {
            // A null or detached fragment, or one that throws IllegalStateException, falls back to
            // the activity's fragment manager.
            if (fragment != null && !fragment.isDetached()) {
                fragment.getChildFragmentManager();
            } else {
                activity.getSupportFragmentManager();
            }
        } catch (IllegalStateException e) {
            activity.getSupportFragmentManager();
        }
        this.pendingPagerPosition = pendingPagerPosition;

        FirebaseAnalytics.getInstance(activity);

        // On a tablet in portrait the period wrapper fills the parent height and wraps its width.
        if (isTablet()) {
            if (AppContextHolder.getInstance().getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                periodWrapper.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                periodWrapper.getLayoutParams().width  = ViewGroup.LayoutParams.WRAP_CONTENT;
                periodWrapper.requestLayout();
            }
        }
    }

    public boolean isTablet() {
        // Falls back to the application context when the view has none.
        return UiUtils.isTablet(getContext() != null ? getContext() : AppContextHolder.getInstance().getContext());
    }

    public void selectTabForPeriod(EnergySpanInfo spanInfo) {
        // Acts only once all five tabs exist. The displayed period code is used directly as the
        // tab index, and codes outside 0 to 4 select nothing.
        if (timeIntervalTabs != null && timeIntervalTabs.getTabCount() >= 5) {
            switch (spanInfo.getDisplayedTimePeriod()) {
                case 0:
                    timeIntervalTabs.getTabAt(0).select();
                    break;
                case 1:
                    timeIntervalTabs.getTabAt(1).select();
                    break;
                case 2:
                    timeIntervalTabs.getTabAt(2).select();
                    break;
                case 3:
                    timeIntervalTabs.getTabAt(3).select();
                    break;

                case 4:
                    timeIntervalTabs.getTabAt(4).select();
                    break;
            }
        }
    }

    public void restoreState(Bundle b) {
        // Restore tab selection
        if (b.containsKey("arg_period_type") && timeIntervalTabs != null &&
                b.getInt("arg_period_type") < timeIntervalTabs.getTabCount() &&
                timeIntervalTabs.getTabAt(b.getInt("arg_period_type")) != null) {
            timeIntervalTabs.getTabAt(b.getInt("arg_period_type")).select();
        }

        // Scroll to the saved page after a short delay
        if (b.containsKey("arg_pager_position")) {
            // The position is stored first so that, if the pager is not bound yet, initialize
            // applies it through scrollToPage.
            pendingPagerPosition = b.getInt("arg_pager_position");

            if (graphPager != null) {
                // The 300 ms delay lets the adapter populate before the jump. The runnable then
                // clears the pending position and shows the loading view.
                postDelayed(new Runnable() {
                    @Override public void run() {
                        graphPager.setCurrentItem(pendingPagerPosition, false);
                        pendingPagerPosition = -1;
                        loadingView.setVisibility(VISIBLE);
                    }
                }, 300L);
            }
        }
    }

    public void saveState(Bundle b) {
        // Nothing is written until the pager exists, and timeIntervalTabs and dateLabel are
        // assumed to be bound whenever it is.
        if (graphPager != null) {
            b.putInt("arg_pager_position", graphPager.getCurrentItem());
            b.putInt("arg_period_type", timeIntervalTabs.getSelectedTabPosition());
            b.putString("arg_graph_date", dateLabel.getText().toString());
        }
    }

    public void scrollToPage(int position) {
        // -1 selects the last page: an adapter with 12 items gives target 11, and with no adapter
        // the -1 is passed through unchanged.
        int target = (position == -1)
                ? (pagerAdapter != null ? pagerAdapter.getItemCount() - 1 : -1)
                : position;

        graphPager.setCurrentItem(target, false);
    }

    public void populateTabs() {
        // Tabs and the listener are added only when the layout has no tabs, so repeat calls add no
        // duplicate tabs or listeners. The order fixes the index of each period that
        // selectTabForPeriod and setLastSelectedTab rely on.
        if (timeIntervalTabs != null && timeIntervalTabs.getTabCount() <= 0) {
            timeIntervalTabs.addTab(timeIntervalTabs.newTab().setText(TranslationManager.getInstance().getString("API_Dashboard_GraphSelector_Today")));
            timeIntervalTabs.addTab(timeIntervalTabs.newTab().setText(TranslationManager.getInstance().getString("API_Dashboard_GraphSelector_LastWeek")));
            timeIntervalTabs.addTab(timeIntervalTabs.newTab().setText(TranslationManager.getInstance().getString("API_Dashboard_GraphSelector_LastMonth")));
            timeIntervalTabs.addTab(timeIntervalTabs.newTab().setText(TranslationManager.getInstance().getString("API_Dashboard_GraphSelector_LastYear")));
            timeIntervalTabs.addTab(timeIntervalTabs.newTab().setText(TranslationManager.getInstance().getString("API_Dashboard_GraphSelector_BillingCycle")));

            timeIntervalTabs.addOnTabSelectedListener(tabSelectedListener);
        }
    }

    private LinearLayout periodWrapper;
    private TextView graphNoData;
    private TextView dateLabel;
    private View loadingView;
    private View chartsStickyHeader;
    private View contentView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (controller != null) {
            // An open year picker is dismissed before the layout is rebuilt for the new
            // orientation.
            controller.dismissYearPickerIfShown();
        }

        updateLayoutForOrientation(newConfig);
    }

    public void updateAdapter() {
        // Does nothing unless energy info is available, the tabs are bound and the site id is
        // non-zero.
        if (controller.getEnergySpanInfo().isEnergyInfoAvailable() &&
                timeIntervalTabs != null &&
                controller.getSiteId() != 0) {
            // A fresh adapter is built when none exists or the time period code is 1 (week). Any
            // other period updates the existing adapter in place and notifies it.
            if (pagerAdapter == null || (controller.getEnergySpanInfo() != null && controller.getEnergySpanInfo().getTimePeriod() == 1)) {
                // The fragment host is preferred, and the activity is used only when the fragment
                // reference is gone.
                if (fragmentRef != null && fragmentRef.get() != null) {
                    pagerAdapter = new BillingPeriodAdapter(fragmentRef.get(), controller);
                } else if (activityRef != null && activityRef.get() != null) {
                    pagerAdapter = new BillingPeriodAdapter(activityRef.get(), controller);
                }
                graphPager.setAdapter(pagerAdapter);
                if (defaultPosition == -2) {
                    defaultPosition = pagerAdapter.getItemCount() - 1;
                }
            } else {
                pagerAdapter.updateSpan(controller.getEnergySpanInfo(), controller.isInChartsActivity(), this.controller.getBillingCycleData());
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the no-data text and hides the pager and tabs. All three arrows are disabled whatever
     * page was showing.
     */
    public void showNoData() {
        dateLabel.setText("---");
        periodWrapper.setEnabled(false);
        timeIntervalTabs.setEnabled(false);
        timeIntervalTabs.setVisibility(GONE);
        graphNoData.setText(TranslationManager.getInstance().getString("API_NO_DATA"));
        loadingView.setVisibility(VISIBLE);
        graphNoData.setVisibility(VISIBLE);
        noDataView.setVisibility(VISIBLE);
        graphPager.setVisibility(GONE);

        rightArrow.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
        rightArrow.setEnabled(false);
        leftArrow.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
        leftArrow.setEnabled(false);
        arrowButton.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
        arrowButton.setEnabled(false);
    }

    public void setBillingPeriodChartPosition(int linkedPosition) {
        // delta counts pages back from the last page, and an unrecognised billing state keeps it
        // at 0.
        int delta = 0;
        switch (controller.getBillingCycleData().getBillingState()) {
            case "rollingDays":
                int diff = DateUtils2.daysBetween(controller.getBillingCycleData().getStartPeriodDate(), controller.getBillingCycleData().getEndSpanDate()) - 1;
                // This is a ceiling division: diff 30 with chunk 7 gives 4 plus 1 for the
                // remainder, so 5. Because the chunk is above 1, delta becomes 4.
                delta = (diff / controller.getBillingCycleData().getChunkSize()) + (diff % controller.getBillingCycleData().getChunkSize() > 0 ? 1 : 0);
                if (delta > 0 && controller.getBillingCycleData().getChunkSize() > 1) {
                    delta = delta - 1;
                }
                break;
            case "calendarMonths":
                int spanSize = DateUtils2.monthsBetween(controller.getBillingCycleData().getEndSpanDate(), controller.getBillingCycleData().getStartPeriodDate());
                // Twelve months with chunk 3 gives 12 / 3 - 1 = 3.
                delta = (spanSize / controller.getBillingCycleData().getChunkSize()) - 1;
                break;
            case "rollingMonths":
                spanSize = DateUtils2.monthsBetween(controller.getBillingCycleData().getEndSpanDate(), controller.getBillingCycleData().getStartPeriodDate());
                delta = (spanSize / controller.getBillingCycleData().getChunkSize()) - 1;

                // Six months with chunk 1 gives 5, then this step makes it 4.
                if (delta > 0 && controller.getBillingCycleData().getChunkSize() == 1) {
                    delta = delta - 1;
                }
                break;
        }
        if (linkedPosition > 0) {
            // A positive linked position overrides the computed value and puts the pager exactly
            // on that page.
            delta = (pagerAdapter.getItemCount() - 1) - linkedPosition;
        }

        if (controller.showLastGraphPage) {
            // This flag wins over every other case and pins the last page.
            delta = 0;
        }

        if (pagerAdapter != null) {
            // The label is updated directly with the same index as the pager.
            graphPager.setCurrentItem(pagerAdapter.getItemCount() - 1 - delta, false);
            updateDateLabel(pagerAdapter.getItemCount() - 1 - delta);
        }
    }

    public void setLastSelectedTab(int lastSelectedTabPosition) {
        // The tabs must already be filled by populateTabs.
        timeIntervalTabs.getTabAt(lastSelectedTabPosition).select();
    }

    public void setVisible(boolean visible) {
        // The view, its content and the loading view are shown or hidden together.
        setVisibility(visible ? VISIBLE : GONE);
        contentView.setVisibility(visible ? VISIBLE : GONE);
        loadingView.setVisibility(visible ? VISIBLE : GONE);
    }

}
