/*
 * Supplies `ViewPager2` with one `ChartsFragment` per time period inside an energy span. The site,
 * span, billing-cycle and display settings are copied from a `MultiChartsController` at
 * construction, and `updateSpan` can later swap the span settings. `getItemCount` derives the page
 * count from the period type code and the span or billing-cycle dates. `getSpanForPosition` copies
 * the span and sets that page's period start and end. `getFragmentAt` finds an existing page in
 * the fragment manager that was captured at construction.
 */
package app.ui.adapters2;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.utils.DateUtils2;

import app.dashboard.charts.MultiChartsController;
import app.dashboard.charts2.ChartsFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class BillingPeriodAdapter extends FragmentStateAdapter {
    protected ArrayList<String> periodLabels;
    protected String siteType;
    protected long siteId;
    protected boolean includeProduction;
    protected EnergySpanInfo spanInfo;
    protected TimeZone timeZone;
    private boolean showEmptyPeriods;
    private boolean showFuturePeriods;
    /**
     * Day of the month that monthly pages start on; the default of 1 puts each monthly period on
     * the first.
     */
    protected int startDayOffset = 1;


    public static boolean showTotals = false;
    public static boolean showCharts = false;

    protected BillingCycleData billingCycle;
    /**
     * The manager that holds this adapter's pages; `getFragmentAt` reads from it.
     */
    private final FragmentManager fragmentManager;

    public BillingPeriodAdapter(@NonNull Fragment fragment, MultiChartsController multiChartsController) {
        super(fragment);
        this.fragmentManager = fragment.getChildFragmentManager();
        this.applySettings(multiChartsController);
    }

    public BillingPeriodAdapter(@NonNull FragmentActivity activity, MultiChartsController multiChartsController) {
        super(activity);
        this.fragmentManager = activity.getSupportFragmentManager();
        this.applySettings(multiChartsController);
    }

    /**
     * These values are read once here. Later controller changes reach the adapter only through
     * `updateSpan`.
     */
    private void applySettings(MultiChartsController multiChartsController) {
        this.spanInfo = multiChartsController.getEnergySpanInfo();
        this.siteType = multiChartsController.getSolarField().getSiteType();
        this.siteId = multiChartsController.getSolarField().getSiteId();
        this.includeProduction = multiChartsController.isInChartsActivity();
        this.billingCycle = multiChartsController.getBillingCycleData();
        this.periodLabels = multiChartsController.getChartTypes();
        this.timeZone = multiChartsController.getTimeZone2();
        this.showEmptyPeriods = multiChartsController.isStorageEnabled();
        this.showFuturePeriods = multiChartsController.isSiteWithMeter();
    }

    /**
     * Only these fields change, and no change notification is sent from here.
     */
    public void updateSpan(EnergySpanInfo energySpanInfo, boolean includeProduction, BillingCycleData billingCycle) {
        this.spanInfo = energySpanInfo;
        this.includeProduction = includeProduction;
        this.billingCycle = billingCycle;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each page also receives the total count and its own position.
        return ChartsFragment.newInstance(getSpanForPosition(position), siteId, siteType,
                includeProduction, position, getItemCount(), billingCycle, periodLabels, this.timeZone, showEmptyPeriods, showFuturePeriods);
    }

    @Override
    public int getItemCount() {
        // Example for code 1: 20 days gives 20 / 7 = 2 plus 1 for the 6 leftover days, so 3 weekly
        // pages.
        switch (spanInfo.getTimePeriod()) {
            case 0:
                return DateUtils2.daysBetween(spanInfo.getEnergySpanStartDate(), spanInfo.getEnergySpanEndDate());
            case 1:
                int totalDays = DateUtils2.daysBetween(spanInfo.getEnergySpanStartDate(), spanInfo.getEnergySpanEndDate());
                return totalDays / 7 + (totalDays % 7 > 0 ? 1 : 0);
            case 2:
                // Inclusive month count with zero-based `Calendar.MONTH`. Example: November 2023
                // to February 2024 gives 1 × 12 + (1 − 10) + 1 = 4.
                return (spanInfo.getEnergySpanEndDate().get(Calendar.YEAR) - spanInfo.getEnergySpanStartDate().get(Calendar.YEAR)) * 12 +
                        (spanInfo.getEnergySpanEndDate().get(Calendar.MONTH) - spanInfo.getEnergySpanStartDate().get(Calendar.MONTH)) + 1;
            case 3:
                return spanInfo.getEnergySpanEndDate().get(Calendar.YEAR) - spanInfo.getEnergySpanStartDate().get(Calendar.YEAR) + 1;
            case 4:
                // Month-based billing: the inclusive month count is divided by the chunk size with
                // integer division, so a partial chunk is dropped. Example: 7 months in chunks of
                // 3 gives 2. A chunk size of zero throws `ArithmeticException`.
                if ("calendarMonths".equalsIgnoreCase(billingCycle.getBillingState()) || "rollingMonths".equalsIgnoreCase(billingCycle.getBillingState())) {
                    return
                            (((billingCycle.getEndSpanDate().get(Calendar.YEAR) - billingCycle.getStartSpanDate().get(Calendar.YEAR)) * 12 +
                                    (billingCycle.getEndSpanDate().get(Calendar.MONTH) - billingCycle.getStartSpanDate().get(Calendar.MONTH)) + 1))
                                    / billingCycle.getChunkSize();
                } else {
                    // Day-based billing rounds up instead. Example: 10 days in chunks of 7 gives 1
                    // + 1 = 2 pages.
                    int totalDaysLifeTime = DateUtils2.daysBetween(billingCycle.getStartSpanDate(), billingCycle.getEndSpanDate());
                    return totalDaysLifeTime / billingCycle.getChunkSize() + (totalDaysLifeTime % billingCycle.getChunkSize() > 0 ? 1 : 0);
                }
            default:
                return 1;
        }
    }


    /**
     * Works on a copy built from the adapter's span. The daily, yearly and default cases count
     * forward from the span start. The weekly, monthly and billing cases count back from the span
     * end, so the last position holds the most recent period.
     */
    public EnergySpanInfo getSpanForPosition(int position) {
        EnergySpanInfo energySpan = new EnergySpanInfo(this.spanInfo);
        switch (energySpan.getTimePeriod()) {
            case 0: // 1Day
                // Day `position` after the span start, from 00:00:00 to 23:59:59 (the next
                // midnight minus one second).
                energySpan.setPeriodStartDate(energySpan.getEnergySpanStartDate().getTimeInMillis());
                energySpan.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
                energySpan.getPeriodStartDate().set(Calendar.MINUTE, 0);
                energySpan.getPeriodStartDate().set(Calendar.SECOND, 0);
                energySpan.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, position);
                energySpan.setPeriodEndDate(energySpan.getPeriodStartDate().getTimeInMillis());
                energySpan.getPeriodEndDate().add(Calendar.DAY_OF_YEAR, 1);
                energySpan.getPeriodEndDate().add(Calendar.SECOND, -1);
                break;

            case 1:
                // Steps back (count − position − 1) weeks from the span end. Example: count 3 at
                // position 0 moves back 14 days, and the start is 6 days before that end.
                energySpan.setPeriodEndDate(energySpan.getEnergySpanEndDate().getTimeInMillis());
                energySpan.getPeriodEndDate().add(Calendar.DAY_OF_YEAR, (getItemCount() - position - 1) * 7 * -1);
                energySpan.setPeriodStartDate(energySpan.getPeriodEndDate().getTimeInMillis());
                energySpan.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, -6);
                break;

            case 2:
                // Moves to day `startDayOffset` of the span-end month. Example: an end on the 17th
                // adds −17 + 1 = −16, landing on the 1st. It then steps back (count − position −
                // 1) months.
                energySpan.setPeriodStartDate(energySpan.getEnergySpanEndDate().getTimeInMillis());
                Integer dayOfMonth = energySpan.getEnergySpanEndDate().get(Calendar.DAY_OF_MONTH);
                energySpan.getPeriodStartDate().add(Calendar.DAY_OF_MONTH, -dayOfMonth + startDayOffset);
                energySpan.getPeriodStartDate().add(Calendar.MONTH, (getItemCount() - position - 1) * -1);
                Integer lastDayOfMonth = energySpan.getPeriodStartDate().getActualMaximum(Calendar.DAY_OF_MONTH);
                energySpan.setPeriodEndDate(energySpan.getPeriodStartDate().getTimeInMillis());
                // The end is the last day of the start's month, keeping the span end's time of
                // day.
                energySpan.getPeriodEndDate().set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
                break;
            case 3:
                // January 1 of the start year plus `position` years, ending on that year's last
                // day.
                energySpan.setPeriodStartDate(energySpan.getEnergySpanStartDate().getTimeInMillis());
                energySpan.getPeriodStartDate().set(Calendar.DAY_OF_YEAR, 1);
                energySpan.getPeriodStartDate().add(Calendar.YEAR, position);
                energySpan.setPeriodEndDate(energySpan.getPeriodStartDate().getTimeInMillis());
                energySpan.getPeriodEndDate().set(Calendar.DAY_OF_YEAR, energySpan.getPeriodEndDate().getActualMaximum(Calendar.DAY_OF_YEAR));
                break;

            case 4:
                if ("calendarMonths".equalsIgnoreCase(billingCycle.getBillingState())) {
                    energySpan.setPeriodStartDate(billingCycle.getEndSpanDate().getTimeInMillis());
                    // Example: count 2, chunk 3, span ending in June. Position 1 goes back 6 − 3 −
                    // 1 = 2 months to April 1, and position 0 goes back 5 months to January 1.
                    energySpan.getPeriodStartDate().add(Calendar.MONTH, (getItemCount() * billingCycle.getChunkSize() - position * billingCycle.getChunkSize() - 1) * -1);
                    energySpan.getPeriodStartDate().set(Calendar.DAY_OF_MONTH, 1);
                    energySpan.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
                    energySpan.getPeriodStartDate().set(Calendar.MINUTE, 0);
                    energySpan.getPeriodStartDate().set(Calendar.SECOND, 0);
                    energySpan.setPeriodEndDate(energySpan.getPeriodStartDate().getTimeInMillis());
                    // Chunk months later minus one second. Example: April 1 plus 3 months is July
                    // 1, so the end is June 30 at 23:59:59.
                    energySpan.getPeriodEndDate().add(Calendar.MONTH, billingCycle.getChunkSize());
                    energySpan.getPeriodEndDate().add(Calendar.SECOND, -1);
                } else if ("rollingMonths".equalsIgnoreCase(billingCycle.getBillingState())) {
                    energySpan.setPeriodEndDate(billingCycle.getEndSpanDate().getTimeInMillis());
                    // Each earlier position steps back another chunk of months from the billing
                    // span end.
                    energySpan.getPeriodEndDate().add(Calendar.MONTH, ((getItemCount() - position - 1) * billingCycle.getChunkSize()) * -1);
                    // The start is copied before the end is trimmed, so the one-minute shift below
                    // applies to the end only.
                    energySpan.setPeriodStartDate(energySpan.getPeriodEndDate().getTimeInMillis());

                    energySpan.getPeriodEndDate().add(Calendar.MINUTE, -1);
                    energySpan.getPeriodStartDate().add(Calendar.MONTH, -billingCycle.getChunkSize());
                    energySpan.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
                    energySpan.getPeriodStartDate().set(Calendar.MINUTE, 0);
                    energySpan.getPeriodStartDate().set(Calendar.SECOND, 0);
                    int startDay = billingCycle.getStartPeriodDate().get(Calendar.DAY_OF_MONTH);
                    // The start keeps its chunk-earlier month, but its day comes from the billing
                    // start period.
                    energySpan.getPeriodStartDate().set(Calendar.DAY_OF_MONTH, startDay);

                } else // chunks counted in days
                {
                    energySpan.setPeriodEndDate(billingCycle.getEndSpanDate().getTimeInMillis());
                    // Example: chunk 7, count 3, position 1 ends 7 days before the span end.
                    energySpan.getPeriodEndDate().add(Calendar.DAY_OF_YEAR, ((getItemCount() - position - 1) * billingCycle.getChunkSize()) * -1);
                    energySpan.setPeriodStartDate(energySpan.getPeriodEndDate().getTimeInMillis());
                    // Chunk − 1 days earlier, so the page covers chunk calendar days including the
                    // end day.
                    energySpan.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, (billingCycle.getChunkSize() - 1) * -1);
                    energySpan.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
                    energySpan.getPeriodStartDate().set(Calendar.MINUTE, 0);
                    energySpan.getPeriodStartDate().set(Calendar.SECOND, 0);
                }
                break;

            default:
                // Day `position` after the span start, with the end equal to the start.
                energySpan.setPeriodStartDate(energySpan.getEnergySpanStartDate().getTimeInMillis());
                energySpan.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, position);
                energySpan.setPeriodEndDate(energySpan.getPeriodStartDate().getTimeInMillis());
                break;
        }

        return energySpan;
    }


    public ChartsFragment getFragmentAt(int position) {
        // `FragmentStateAdapter` tags pages as "f" plus the item id, which by default is the
        // position. This returns null when the page has not been created or has been removed.
        return (ChartsFragment) fragmentManager.findFragmentByTag("f" + position);
    }
}
