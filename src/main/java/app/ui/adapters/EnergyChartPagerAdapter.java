/*
 * Supplies one chart fragment per time slice of an energy span to a view pager. getCount derives
 * the number of slices from the span's time-period code, and from the billing cycle for code 4.
 * spanInfoAt turns a position into a span with its own period start and end, and getItem builds
 * the fragment from it. Fragments handed out by instantiateItem are kept by position until
 * destroyItem drops them, which is what getFragmentAt reads. spanInfoAt calls getCount, so both
 * must agree on the page layout.
 */
package app.ui.adapters;

import android.app.Activity;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.ChartDataSetVisibilityMap;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.DateUtils2;

import java.util.Calendar;
import java.util.Map;

import app.dashboard.EnergyChartFragment;
import app.dashboard.charts3.EnergyGraphController;

public class EnergyChartPagerAdapter extends FragmentStatePagerAdapter
{
	private BillingCycleData billingCycle;

	protected EnergySpanInfo spanInfo;

	protected boolean showDetails;

	protected SolarField solarField;

	protected SparseArray<EnergyChartFragment> fragmentsByPosition = new SparseArray<EnergyChartFragment>();

	protected Map<String, ChartDataSetVisibilityMap> primaryVisibilityMaps;

	protected Map<String, ChartDataSetVisibilityMap> secondaryVisibilityMaps;

	// day of the month on which monthly periods start
	protected int firstDay = 1;

	private EnergyChartFragment.OnPositionListener listener;

	private final EnergyGraphController navigationHandler;

	public EnergyChartPagerAdapter(FragmentManager fm, EnergySpanInfo spanInfo, SolarField solarField, Activity activity, boolean showDetails, BillingCycleData billingCycle, EnergyChartFragment.OnPositionListener listener, EnergyGraphController navigationHandler)
	{
		super(fm);
		this.spanInfo = spanInfo;
		this.solarField = solarField;
		this.showDetails = showDetails;
		this.billingCycle = billingCycle;
		this.listener = listener;
		this.navigationHandler = navigationHandler;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The base class is asked to remove the fragment only while it is still added. An
		// exception from that call is printed and reported to Crashlytics instead of propagating.
		// The position entry is removed from the map in every case.
		if (((Fragment) object).isAdded())
		{
			try
			{
				super.destroyItem(container, position, object);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		if (this.fragmentsByPosition != null)
		{
			this.fragmentsByPosition.remove(position);
		}
	}

	@Override
	public int getCount()
	{
		switch (this.spanInfo.getTimePeriod())
		{
			case 0:
				return DateUtils2.daysBetween(this.spanInfo.getEnergySpanStartDate(), this.spanInfo.getEnergySpanEndDate());
			case 1:
				int days = DateUtils2.daysBetween(this.spanInfo.getEnergySpanStartDate(), this.spanInfo.getEnergySpanEndDate());
				// Weeks are rounded up: 15 days gives 15 / 7 = 2, plus 1 for the remainder, so 3
				// pages.
				return days / 7 + (days % 7 > 0 ? 1 : 0);
			case 2:
				// Inclusive month count using zero-based Calendar.MONTH: a span from November (10)
				// of one year to February (1) of the next gives 12 + (1 - 10) + 1 = 4 pages.
				return (this.spanInfo.getEnergySpanEndDate().get(Calendar.YEAR) - this.spanInfo.getEnergySpanStartDate().get(Calendar.YEAR)) * 12 + (this.spanInfo.getEnergySpanEndDate().get(Calendar.MONTH) - this.spanInfo.getEnergySpanStartDate().get(Calendar.MONTH)) + 1;
			case 3:
				return this.spanInfo.getEnergySpanEndDate().get(Calendar.YEAR) - this.spanInfo.getEnergySpanStartDate().get(Calendar.YEAR) + 1;
			case 4:
				if ("calendarMonths".equalsIgnoreCase(this.billingCycle.getBillingState()) || "rollingMonths".equalsIgnoreCase(this.billingCycle.getBillingState()))
				{
					// group months by x
					int months = (this.billingCycle.getEndSpanDate().get(Calendar.YEAR) - this.billingCycle.getStartSpanDate().get(Calendar.YEAR)) * 12 + (this.billingCycle.getEndSpanDate().get(Calendar.MONTH) - this.billingCycle.getStartSpanDate().get(Calendar.MONTH)) + 1;
					// Integer division drops a partial group, so 13 months with a chunk size of 3
					// give 4 pages. A chunk size of 0 throws ArithmeticException here and in the
					// day branch below.
					return months / this.billingCycle.getChunkSize();
				}
				else
				{
					int daysCycle = DateUtils2.daysBetween(this.billingCycle.getStartSpanDate(), this.billingCycle.getEndSpanDate());
					return daysCycle / this.billingCycle.getChunkSize() + (daysCycle % this.billingCycle.getChunkSize() > 0 ? 1 : 0);
				}
			default:
				return 1;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// createItem defers to the base adapter, which reuses a saved fragment for the position or
		// calls getItem. The result is cast, so every page must be an EnergyChartFragment.
		EnergyChartFragment fragment = (EnergyChartFragment) this.createItem(container, position);
		if (this.fragmentsByPosition == null)
		{
			this.fragmentsByPosition = new SparseArray<EnergyChartFragment>();
		}
		this.fragmentsByPosition.put(position, fragment);
		return fragment;
	}

	@Override
	public Fragment getItem(int position)
	{
		EnergyChartFragment f = EnergyChartFragment.newInstance(this.spanInfoAt(position), this.solarField, this.showDetails, position, this.primaryVisibilityMaps, this.secondaryVisibilityMaps, this.billingCycle);
		f.setPositionListener(this.listener);
		f.setChartDataListener(this.navigationHandler);
		return f;
	}

	public EnergySpanInfo spanInfoAt(int position)
	{
		// All period fields are written on a new EnergySpanInfo built from the adapter's span, and
		// that object is what gets returned.
		EnergySpanInfo spanInfo = new EnergySpanInfo(this.spanInfo);
		switch (spanInfo.getTimePeriod())
		{
			case 0:
			{
				// Code 0 counts forward from the span start. Position p is the start day plus p
				// days, truncated to midnight, and it ends one second before the next midnight, at
				// 23:59:59.
				spanInfo.setPeriodStartDate(spanInfo.getEnergySpanStartDate().getTimeInMillis());

				// set hours, minutes and seconds to start of day (00)
				spanInfo.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
				spanInfo.getPeriodStartDate().set(Calendar.MINUTE, 0);
				spanInfo.getPeriodStartDate().set(Calendar.SECOND, 0);
				spanInfo.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, position);
				// set end date (set hours, minutes and seconds to start of day,
				// tomorrow)
				spanInfo.setPeriodEndDate(spanInfo.getPeriodStartDate().getTimeInMillis());
				spanInfo.getPeriodEndDate().add(Calendar.DAY_OF_YEAR, 1);
				spanInfo.getPeriodEndDate().add(Calendar.SECOND, -1);
			}
				break;
			// Code 1 counts back from the span end, so the last position is the newest week. With
			// 3 pages, position 0 moves the end back 7 * 2 = 14 days. Each start is 6 days before
			// its end, giving 7 days inclusive.
			case 1:
			{
				// position (0oldest - (getCount()-1)newest)

				// set end date to (real end date)
				spanInfo.setPeriodEndDate(spanInfo.getEnergySpanEndDate().getTimeInMillis());
				// modify by position
				spanInfo.getPeriodEndDate().add(Calendar.DAY_OF_YEAR, 7 * ((getCount() - position - 1) * -1));

				// set start date
				spanInfo.setPeriodStartDate(spanInfo.getPeriodEndDate().getTimeInMillis());
				// modify it by one week
				spanInfo.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, -6);
			}
				break;
			case 2:
			{
				// start from the end date, moved to the first day of its month
				spanInfo.setPeriodStartDate(spanInfo.getEnergySpanEndDate().getTimeInMillis());
				// The start moves from the end date's day of month to firstDay of that month: day
				// 17 with firstDay 1 adds -16 days. It then steps back one month for each later
				// page.
				Integer day = spanInfo.getEnergySpanEndDate().get(Calendar.DATE);
				spanInfo.getPeriodStartDate().add(Calendar.DATE, -day + firstDay);

				spanInfo.getPeriodStartDate().add(Calendar.MONTH, (getCount() - position - 1) * -1);
				// save last day
				Integer lastDay = spanInfo.getPeriodStartDate().getActualMaximum(Calendar.DAY_OF_MONTH);
				// set modified end date by setting date to last day
				spanInfo.setPeriodEndDate(spanInfo.getPeriodStartDate().getTimeInMillis());
				spanInfo.getPeriodEndDate().set(Calendar.DATE, lastDay);
			}
				break;
			case 3:
			{

				// set modified start date to the first day of the year
				spanInfo.setPeriodStartDate(spanInfo.getEnergySpanStartDate().getTimeInMillis());
				// Code 3 starts on the first day of the span's start year plus position years. It
				// ends on that year's last day, which getActualMaximum gives as 365 or 366.
				spanInfo.getPeriodStartDate().set(Calendar.DAY_OF_YEAR, 1);

				spanInfo.getPeriodStartDate().add(Calendar.YEAR, position);
				// set modified end date by setting date to last day
				spanInfo.setPeriodEndDate(spanInfo.getPeriodStartDate().getTimeInMillis());
				Integer actualMaximum = spanInfo.getPeriodEndDate().getActualMaximum(Calendar.DAY_OF_YEAR);
				spanInfo.getPeriodEndDate().set(Calendar.DAY_OF_YEAR, actualMaximum);
			}
				break;
			// Code 4 counts back from the cycle end, so the last position is the newest chunk. For
			// calendar months the start goes back count * chunk - position * chunk - 1 months,
			// then to day 1 at midnight. With 4 pages of 3 months, position 3 goes back 2 months,
			// so its group ends in the end date's month.
			case 4:
			{
				// Billing cycle
				if ("calendarMonths".equalsIgnoreCase(this.billingCycle.getBillingState()))
				{
					// combine months
					spanInfo.setPeriodStartDate(this.billingCycle.getEndSpanDate().getTimeInMillis());
					// subtract x months from end date, based on current
					// position
					spanInfo.getPeriodStartDate().add(Calendar.MONTH, (getCount() * this.billingCycle.getChunkSize() - position * this.billingCycle.getChunkSize() - 1) * -1);
					// set date to first day of month
					spanInfo.getPeriodStartDate().set(Calendar.DAY_OF_MONTH, 1);
					// set hours, minutes and seconds to start of day (00)
					spanInfo.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
					spanInfo.getPeriodStartDate().set(Calendar.MINUTE, 0);
					spanInfo.getPeriodStartDate().set(Calendar.SECOND, 0);

					spanInfo.setPeriodEndDate(spanInfo.getPeriodStartDate().getTimeInMillis());
					spanInfo.getPeriodEndDate().add(Calendar.MONTH, this.billingCycle.getChunkSize());
					// The end is chunk months after that start minus one second, so it stops just
					// before the next group begins.
					spanInfo.getPeriodEndDate().add(Calendar.SECOND, -1);
				}
				else
					if ("rollingMonths".equalsIgnoreCase(this.billingCycle.getBillingState()))
					{
						spanInfo.setPeriodEndDate(this.billingCycle.getEndSpanDate().getTimeInMillis());
						spanInfo.getPeriodEndDate().add(Calendar.MONTH, (getCount() - position - 1) * this.billingCycle.getChunkSize() * -1);

						// The start is copied before the end loses its minute, so it is measured
						// from the unshifted boundary. It then goes back chunk months, to
						// midnight, and to the day of month of the cycle's start period.
						spanInfo.setPeriodStartDate(spanInfo.getPeriodEndDate().getTimeInMillis());

						spanInfo.getPeriodEndDate().add(Calendar.MINUTE, -1);
						spanInfo.getPeriodStartDate().add(Calendar.MONTH, this.billingCycle.getChunkSize() * -1);
						// set hours, minutes and seconds to start of day (00)
						spanInfo.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
						spanInfo.getPeriodStartDate().set(Calendar.MINUTE, 0);
						spanInfo.getPeriodStartDate().set(Calendar.SECOND, 0);

						// same date as start
						int start = this.billingCycle.getStartPeriodDate().get(Calendar.DATE);
						spanInfo.getPeriodStartDate().set(Calendar.DATE, start);
					}
					else
					{
						spanInfo.setPeriodEndDate(this.billingCycle.getEndSpanDate().getTimeInMillis());
						// For day-based chunks, the end moves back chunk days per later page. The
						// start is chunk - 1 days earlier at midnight, so a chunk of 7 covers 7
						// calendar days inclusive.
						spanInfo.getPeriodEndDate().add(Calendar.DAY_OF_YEAR, ((getCount() - position - 1) * this.billingCycle.getChunkSize()) * -1);

						spanInfo.setPeriodStartDate(spanInfo.getPeriodEndDate().getTimeInMillis());
						spanInfo.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, (this.billingCycle.getChunkSize() - 1) * -1);
						// set hours, minutes and seconds to start of day (00)
						spanInfo.getPeriodStartDate().set(Calendar.HOUR_OF_DAY, 0);
						spanInfo.getPeriodStartDate().set(Calendar.MINUTE, 0);
						spanInfo.getPeriodStartDate().set(Calendar.SECOND, 0);
					}
			}
				break;

			default:
			{
				spanInfo.setPeriodStartDate(spanInfo.getEnergySpanStartDate().getTimeInMillis());
				spanInfo.getPeriodStartDate().add(Calendar.DAY_OF_YEAR, position);
				spanInfo.setPeriodEndDate(spanInfo.getPeriodStartDate().getTimeInMillis());
			}
				break;
		}
		return spanInfo;
	}

	public EnergyChartFragment getFragmentAt(int position)
	{
		if (this.fragmentsByPosition != null)
		{
			return this.fragmentsByPosition.get(position);
		}
		return null;
	}

	public Object createItem(ViewGroup container, int position)
	{
		return super.instantiateItem(container, position);
	}
}
