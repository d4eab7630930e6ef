/*
 * Supplies ViewPager2 pages, one ChargingHistoryFragment per week, month or year of the span
 * described by EnergySpanInfo, or a single page for any other period. getItemCount derives the
 * page count from the span's start and end calendars and its time period. getPeriodInfo turns a
 * page position into that page's start and end dates, which createFragment hands to the fragment
 * along with the constructor settings. getFragment finds already-created pages by the tag
 * FragmentStateAdapter gives them, and refreshFragments uses it to reload every live page.
 */
package app.adapters;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.selrero.ChargingHistoryFragment;

import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.DateUtils2;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

public class EnergySpanPagerAdapter extends FragmentStateAdapter {

    /**
     * Taken from the activity so that existing page fragments can be looked up by tag.
     */
    private final FragmentManager fragmentManager;
    private long anchorTime;
    private boolean compactMode ;

    private final SolarField solarField;
    protected EnergySpanInfo spanInfo;
    protected int startDayOffset = 1;
    protected String pageKey;
    protected long pageId;
    protected boolean showProduction;

    public EnergySpanPagerAdapter(
            FragmentActivity fragmentActivity, EnergySpanInfo periodInfo, SolarField solarField, Activity activity,
            boolean showProduction, long anchorTime, boolean compactMode, TimeZone timezone) {
        super(fragmentActivity);
        this.fragmentManager = fragmentActivity.getSupportFragmentManager();
        this.solarField = solarField;
        this.anchorTime = anchorTime;
        this.compactMode = compactMode;
        this.spanInfo = periodInfo;
        this.pageKey = pageKey;
        this.pageId = pageId;
        this.showProduction = showProduction;
        new WeakReference<>(activity);
    }

    public void refreshFragments() {
        // Pages that are not currently created return null, and only fragments added to their
        // activity are told to refresh.
        for (int i = 0; i < getItemCount(); i++) {
            ChargingHistoryFragment fragment = getFragment(i);
            if (fragment != null && fragment.isAdded()) {
                fragment.refreshHistory();
            }
        }
    }

    @Override
    public Fragment createFragment(int position) {
        return ChargingHistoryFragment.newInstance(
                getPeriodInfo(position), solarField, showProduction, position, anchorTime, compactMode);
    }

    @Override
    public int getItemCount() {
        // Periods 1, 2 and 3 are weeks, months and years, as the cases in getPeriodInfo describe;
        // any other value gives one page.
        switch (spanInfo.getTimePeriod()) {
            case 1:
                int daysBetween =
                        DateUtils2.daysBetween(
                                spanInfo.getEnergySpanStartDate(), spanInfo.getEnergySpanEndDate());
                // Partial weeks round up: a 20-day span gives 20 / 7 = 2, plus 1 for the 6
                // remaining days, so 3 pages.
                return (daysBetween / 7) + (daysBetween % 7 > 0 ? 1 : 0);
            case 2:
                // Calendar.MONTH is zero-based, but only the difference matters: starting in
                // November (10) and ending in February (1) of the next year gives 12 + (1 - 10) +
                // 1 = 4 pages, counting both ends.
                return ((spanInfo.getEnergySpanEndDate().get(Calendar.YEAR)
                        - spanInfo.getEnergySpanStartDate().get(Calendar.YEAR))
                        * 12)
                        + (spanInfo.getEnergySpanEndDate().get(Calendar.MONTH)
                        - spanInfo.getEnergySpanStartDate().get(Calendar.MONTH))
                        + 1;
            case 3:
                return (spanInfo.getEnergySpanEndDate().get(Calendar.YEAR)
                        - spanInfo.getEnergySpanStartDate().get(Calendar.YEAR))
                        + 1;
            default:
                return 1;
        }
    }

    public EnergySpanInfo getPeriodInfo(int position) {
        // Each call builds a new EnergySpanInfo from spanInfo and sets the period dates on that
        // object.
        EnergySpanInfo periodInfo = new EnergySpanInfo(this.spanInfo);
        switch (periodInfo.getTimePeriod()) {
            // defines the start and end time of weeks
            case 1:
                // Weeks count back from the span end: the last position ends at the span end, and
                // each earlier position ends 7 days sooner. With 3 pages, position 0 ends 14 days
                // before the span end and starts 6 days before that, giving a 7-day inclusive
                // range.
                periodInfo.setPeriodEndDate(periodInfo.getEnergySpanEndDate().getTimeInMillis());
                periodInfo
                        .getPeriodEndDate()
                        .add(Calendar.DAY_OF_YEAR, (getItemCount() - position - 1) * 7 * -1);
                periodInfo.setPeriodStartDate(periodInfo.getPeriodEndDate().getTimeInMillis());
                periodInfo.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, -6);
                break;
            // defines the start and end time of months
            case 2:
                // The start is moved to day startDayOffset (1) of the span end's month before
                // stepping back months, so the month shift never lands on a day that a shorter
                // month lacks. The last position is the span end's month.
                periodInfo.setPeriodStartDate(periodInfo.getEnergySpanEndDate().getTimeInMillis());
                Integer month = periodInfo.getEnergySpanEndDate().get(Calendar.DAY_OF_MONTH);
                periodInfo
                        .getPeriodStartDate()
                        .add(Calendar.DAY_OF_MONTH, (-month) + startDayOffset);
                periodInfo
                        .getPeriodStartDate()
                        .add(Calendar.MONTH, (getItemCount() - position - 1) * -1);
                // maxDay is read after the month shift, so the end is the true last day of that
                // page's month, such as 28 or 29 for February.
                Integer maxDay =
                        periodInfo.getPeriodStartDate().getActualMaximum(Calendar.DAY_OF_MONTH);
                periodInfo.setPeriodEndDate(periodInfo.getPeriodStartDate().getTimeInMillis());
                periodInfo.getPeriodEndDate().set(Calendar.DAY_OF_MONTH, maxDay);
                break;
            // defines the start and end time of years
            case 3:
                // takes one year, counted from the span start date
                periodInfo.setPeriodStartDate(periodInfo.getEnergySpanStartDate().getTimeInMillis());
                // Year pages count forward from January 1 of the span start's year; the end is the
                // last day of that year, 365 or 366 via getActualMaximum.
                periodInfo.getPeriodStartDate().set(Calendar.DAY_OF_YEAR, 1);
                periodInfo.getPeriodStartDate().add(Calendar.YEAR, position);
                periodInfo.setPeriodEndDate(periodInfo.getPeriodStartDate().getTimeInMillis());
                periodInfo.getPeriodEndDate().set(Calendar.DAY_OF_YEAR, periodInfo.getPeriodEndDate().getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
            default:
                // Start and end are the same instant, the span start plus position days;
                // getItemCount gives one page for these periods, so only position 0 occurs.
                periodInfo.setPeriodStartDate(periodInfo.getEnergySpanStartDate().getTimeInMillis());
                periodInfo.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, position);
                periodInfo.setPeriodEndDate(periodInfo.getPeriodStartDate().getTimeInMillis());
                break;
        }
        return periodInfo;
    }

    public ChargingHistoryFragment getFragment(int position) {
        // FragmentStateAdapter tags each fragment with "f" plus its item id, and the default item
        // id is the position, so this finds the page at that position. It returns null if the page
        // was never created or has been removed.
        return (ChargingHistoryFragment) fragmentManager.findFragmentByTag("f" + position);
    }
}
