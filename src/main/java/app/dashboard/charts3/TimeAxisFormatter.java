/*
 * Turns a chart x index into a date or time label counted from a period start, with every calendar
 * and format in GMT. Both label methods first reset one shared working calendar to the stored
 * start, then add the index as days, months or 15-minute steps depending on the period code.
 * Because of that reset, earlier calls do not change later labels, but the calendar is shared
 * mutable state held by the instance. getLabelForIndex follows the same rules as getFormattedValue
 * and differs only in the patterns used for period 4.
 */
package app.dashboard.charts3;

import android.content.Context;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.utils.DateUtils2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContextHolder;

public class TimeAxisFormatter extends ValueFormatter {

    private SimpleDateFormat timeFormat;
    private DateFormat dateFormat;
    private Calendar currentCalendar;
    private Calendar periodStartCalendar;
    private int timePeriod;
    private BillingCycleData billingCycle;

    /**
     * All formats and calendars use GMT, so the start time is read as GMT time and labels do not
     * move with the device time zone.
     */
    public TimeAxisFormatter(int timePeriod, long periodStartDateTimeMillis, BillingCycleData billingCycle) {
        Locale selectedLocale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        timeFormat = new SimpleDateFormat("HH:mm", selectedLocale);
        dateFormat = DateUtils2.getDateFormatWithoutYear(selectedLocale);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        currentCalendar.setTimeInMillis(periodStartDateTimeMillis);

        periodStartCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        periodStartCalendar.setTimeInMillis(periodStartDateTimeMillis);

        this.timePeriod = timePeriod;
        this.billingCycle = billingCycle;
    }

    @Override
    public String getFormattedValue(float value) {
        // Reset before each call, because each label is an offset from the start and not from the
        // previous label.
        currentCalendar.setTimeInMillis(periodStartCalendar.getTimeInMillis());
        // The cast cuts off the fraction, so 3.7 is treated as index 3.
        int index = (int) value;
        Context context = AppContextHolder.getInstance().getContext();
        switch (timePeriod) {
            case 1:
            case 2:
                // Calendar.add carries over month ends: day 28 of a 30-day month plus 5 gives day
                // 3 of the next month.
                currentCalendar.add(Calendar.DAY_OF_MONTH, index);
                return dateFormat.format(currentCalendar.getTime());
            case 3:
                // A new format is built on each call from the current month-year pattern and
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat(DateUtils2.getMonthYearPattern(context), LocaleProvider.getInstance().getLocale(context));
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                currentCalendar.add(Calendar.MONTH, index);
                return sdf.format(currentCalendar.getTime());
            case 4:
                // Needs a non-null billingCycle. The "calendarMonths" state steps by months; any
                // other state steps by days.
                if ("calendarMonths".equalsIgnoreCase(billingCycle.getBillingState())) {
                    currentCalendar.add(Calendar.MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, currentCalendar, DateUtils2.getMonthPattern(context), "GMT");
                } else {
                    currentCalendar.add(Calendar.DAY_OF_MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, currentCalendar, DateUtils2.getDayPattern(context), "GMT");
                }
            case 0:
                // Snaps to midnight of the start day before stepping. Index 10 adds 150 minutes,
                // giving "02:30".
                currentCalendar.set(Calendar.MINUTE, 0);
                currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
                currentCalendar.add(Calendar.MINUTE, index * 15);
                return timeFormat.format(currentCalendar.getTime());
            default:
                // Steps from the exact start instant without snapping, so a 08:10 start with index
                // 2 gives "08:40".
                currentCalendar.add(Calendar.MINUTE, index * 15);
                return timeFormat.format(currentCalendar.getTime());
        }
    }

    /**
     * Takes an int index directly. For period 4 it uses the month-year and day-month patterns,
     * which are longer than the month and day patterns used for axis labels.
     */
    public String getLabelForIndex(int index) {
        currentCalendar.setTimeInMillis(periodStartCalendar.getTimeInMillis());
        Context context = AppContextHolder.getInstance().getContext();
        switch (timePeriod) {
            case 1:
            case 2:
                currentCalendar.add(Calendar.DAY_OF_MONTH, index);
                return dateFormat.format(currentCalendar.getTime());
            case 3:
                SimpleDateFormat sdf = new SimpleDateFormat(DateUtils2.getMonthYearPattern(context), LocaleProvider.getInstance().getLocale(context));
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                currentCalendar.add(Calendar.MONTH, index);
                return sdf.format(currentCalendar.getTime());
            case 4:
                if ("calendarMonths".equalsIgnoreCase(billingCycle.getBillingState())) {
                    currentCalendar.add(Calendar.MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, currentCalendar, DateUtils2.getMonthYearPattern(context), "GMT");
                } else {
                    currentCalendar.add(Calendar.DAY_OF_MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, currentCalendar, DateUtils2.getDayMonthPattern(context), "GMT");
                }
            case 0:
                currentCalendar.set(Calendar.MINUTE, 0);
                currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
                currentCalendar.add(Calendar.MINUTE, index * 15);
                return timeFormat.format(currentCalendar.getTime());
            default:
                currentCalendar.add(Calendar.MINUTE, index * 15);
                return timeFormat.format(currentCalendar.getTime());
        }
    }
}
