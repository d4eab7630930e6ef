/*
 * Builds chart x-axis labels and dates by stepping a fixed base time forward by an integer index,
 * with the step size chosen by the period code. Slots are 15 minutes from the base day's midnight
 * for period 0, days for 1 and 2, and months for 3. Period 4 steps by months or days, depending on
 * the billing state. All formatters and both calendars use GMT, so the formatted hours and days
 * match the calendar fields without a device-zone shift. Every public method first resets the
 * scratch calendar from the base calendar, so its result depends only on its arguments and not on
 * earlier calls.
 */
package app.format;

import android.content.Context;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.utils.DateUtils2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContextHolder;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

public class TimeAxisFormatter extends ValueFormatter {

    /**
     * The period code selects the stepping and the label style in every switch below; any unlisted
     * code falls to the default branch.
     */
    private int period;
    private SimpleDateFormat timeFormat24;
    private SimpleDateFormat timeFormatShort24;
    private SimpleDateFormat timeFormat12;
    private SimpleDateFormat timeFormatShort12;
    private SimpleDateFormat amPmFormat;
    private SimpleDateFormat hourFormat24;
    private SimpleDateFormat hourFormat12;
    private DateFormat dateFormat;

    /**
     * calendar is scratch space that is overwritten on each call. baseCalendar holds the
     * constructor's start time and is never modified.
     */
    private Calendar calendar;
    private Calendar baseCalendar;

    private BillingCycleData billingCycle;
    /**
     * When this is set, period-0 labels show every slot except exact midnight, instead of only the
     * 6-hourly marks.
     */
    private final boolean hideMidnight;

    public TimeAxisFormatter(int period, long baseTimeInMillis, BillingCycleData billingCycle, boolean hideMidnight) {
        Locale locale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        this.hideMidnight = hideMidnight;
        timeFormat24 = new SimpleDateFormat("HH:mm", locale);
        timeFormatShort24 = new SimpleDateFormat("H:mm", locale);
        timeFormat12 = new SimpleDateFormat("hh:mm a", locale);
        timeFormatShort12 = new SimpleDateFormat("h:mm a", locale);
        amPmFormat = new SimpleDateFormat("a", locale);
        hourFormat24 = new SimpleDateFormat("H", locale);
        hourFormat12 = new SimpleDateFormat("ha", locale);
        dateFormat = DateUtils2.getDateFormatWithoutYear(locale);

        timeFormat24.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormatShort24.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat12.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormatShort12.setTimeZone(TimeZone.getTimeZone("GMT"));
        amPmFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        hourFormat24.setTimeZone(TimeZone.getTimeZone("GMT"));
        hourFormat12.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(baseTimeInMillis);
        baseCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        baseCalendar.setTimeInMillis(baseTimeInMillis);
        this.period = period;
        this.billingCycle = billingCycle;
    }

    /**
     * Returns "" when the device uses 24-hour time or the period is not 0. Otherwise it returns
     * the AM/PM marker for the slot; for example, index 50 is 750 minutes, which is 12:30 and
     * gives the PM marker.
     */
    public String getAmPmLabel(int index) {
        if (android.text.format.DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
            return "";
        }
        calendar.setTimeInMillis(baseCalendar.getTimeInMillis());
        Context context = AppContextHolder.getInstance().getContext();
        switch (this.period) {
            case 0:
                // Calendar field 12 is MINUTE and field 11 is HOUR_OF_DAY, so these two calls move
                // the calendar to hour 0, minute 0 of the base day before the slots are added.
                calendar.set(12, 0);
                calendar.set(11, 0);
                // For example, index 34 adds 510 minutes and gives 08:30.
                calendar.add(12, index * 15); //counts in units of 15min
                return amPmFormat.format(calendar.getTime());
            default:
                return "";
        }
    }

    /**
     * Uses the same stepping as formatLabel but returns the instant itself. Field 5 is the day of
     * the month and field 2 is the month.
     */
    public Date getDate(int index) {
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext());
        calendar.setTimeInMillis(baseCalendar.getTimeInMillis());
        Context context = AppContextHolder.getInstance().getContext();
        switch (this.period) {
            case 0:
                calendar.set(12, 0);
                calendar.set(11, 0);
                calendar.add(12, index * 15); //counts in units of 15min
                break;
            case 1:
            case 2:
                calendar.add(5, index);
                break;
            case 3:
                SimpleDateFormat formatter = new SimpleDateFormat(DateUtils2.getMonthYearPattern(context), LocaleProvider.getInstance().getLocale(context));
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.add(2, index);
                break;
            case 4:
                // A billing state equal to "calendarMonths", ignoring case, steps by whole months.
                // A null cycle or any other state steps by days.
                boolean isCalenderMonthly = billingCycle != null && "calendarMonths".equalsIgnoreCase(billingCycle.getBillingState());
                if (isCalenderMonthly) {
                    calendar.add(Calendar.MONTH, index);
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, index);
                }
                break;
            default:
                // Unlike period 0, this branch does not reset to midnight, so the 15-minute slots
                // count from the exact base time.
                calendar.add(12, index * 15); //counts in units of 15min
        }
        return calendar.getTime();
    }

    /**
     * Produces the fuller form of each label. Period 4 uses a month-year pattern for calendar
     * months and a day-month pattern otherwise, where getFormattedValue uses the shorter
     * month-only and day-only patterns.
     */
    public String formatLabel(int index) {
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext());
        calendar.setTimeInMillis(baseCalendar.getTimeInMillis());
        Context context = AppContextHolder.getInstance().getContext();
        switch (this.period) {
            case 0:
                calendar.set(12, 0);
                calendar.set(11, 0);
                calendar.add(12, index * 15); //counts in units of 15min
                return (is24HourFormat ? timeFormatShort24 : timeFormatShort12).format(calendar.getTime());
            case 1:
            case 2:
                calendar.add(5, index);
                return dateFormat.format(calendar.getTime());
            case 3:
                SimpleDateFormat formatter = new SimpleDateFormat(DateUtils2.getMonthYearPattern(context), LocaleProvider.getInstance().getLocale(context));
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.add(2, index);
                return formatter.format(calendar.getTime());
            case 4:
                boolean isCalenderMonthly = billingCycle != null && "calendarMonths".equalsIgnoreCase(billingCycle.getBillingState());
                if (isCalenderMonthly) {
                    calendar.add(Calendar.MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, calendar, DateUtils2.getMonthYearPattern(context), "GMT");
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, calendar, DateUtils2.getDayMonthPattern(context), "GMT");
                }
            default:
                calendar.add(12, index * 15); //counts in units of 15min
                return (is24HourFormat ? timeFormatShort24 : timeFormatShort12).format(calendar.getTime());
        }
    }

    /**
     * This is the label the chart draws on the x-axis. For period 0 it thins the labels, so only a
     * few of the 96 daily slots get text.
     */
    @Override
    public String getFormattedValue(float xLabel) {

        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext());
        calendar.setTimeInMillis(baseCalendar.getTimeInMillis());
        Context context = AppContextHolder.getInstance().getContext();
        // The cast truncates toward zero, so an x of 3.9 is treated as slot 3.
        int index = (int) xLabel;
        switch (this.period) {
            case 0:
                calendar.set(12, 0);
                calendar.set(11, 0);
                calendar.add(12, index * 15); //counts in units of 15min
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // With this flag set, the function returns before the 6-hour filter below runs, so
                // 08:15 gets a label here but would be blank otherwise.
                if (hideMidnight) {
                    if (hour == 0 && minute == 0) {
                        return "";
                    } else {
                        return (is24HourFormat ? timeFormatShort24 : timeFormatShort12).format(calendar.getTime());
                    }
                }

                // Only whole hours that are multiples of 6 get text. Index 24 (06:00) shows "6" in
                // 24-hour mode or the "ha" form in 12-hour mode. Index 48 (12:00) shows the
                // translated noon string, and index 0 or 96 (midnight) is blank.
                if (minute != 0) {
                    return "";
                } else if (hour == 0) {
                    return "";
                } else if (hour % 6 == 0) {
                    return  hour == 12 ? TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Chart_Noon_Label__MAX_8") : (is24HourFormat ? hourFormat24 : hourFormat12).format(calendar.getTime()) ;
                } else {
                    return "";
                }
            case 1:
            case 2:
                calendar.add(5, index);
                return dateFormat.format(calendar.getTime());
            case 3:
                SimpleDateFormat formatter = new SimpleDateFormat(DateUtils2.getMonthYearPattern(context), LocaleProvider.getInstance().getLocale(context));
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.add(2, index);
                return formatter.format(calendar.getTime());
            case 4:
                boolean isCalenderMonthly = billingCycle != null && "calendarMonths".equalsIgnoreCase(billingCycle.getBillingState());
                if (isCalenderMonthly) {
                    calendar.add(Calendar.MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, calendar, DateUtils2.getMonthPattern(context), "GMT");
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, index);
                    return DateUtils2.formatDateWithTimeZone(context, calendar, DateUtils2.getDayPattern(context), "GMT");
                }
            default:
                calendar.add(12, index * 15); //counts in units of 15min
                return (is24HourFormat ? timeFormatShort24 : timeFormatShort12).format(calendar.getTime());
        }
    }
}
