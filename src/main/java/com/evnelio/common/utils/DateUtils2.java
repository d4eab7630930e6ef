/*
 * Date helpers for formatting, parsing and counting calendar spans, with display patterns
 * localised through LocaleProvider's locale. On API 18 and up the pattern getters ask Android for
 * the locale's best pattern for a skeleton. Below that they return the skeleton itself, or for
 * getLocalizedPattern a pattern specific to en_US. Strings from data are parsed in UTC by trying
 * DATE_PATTERNS in order.
 */
package com.evnelio.common.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContextHolder;
import app.dashboard.charts3.LocaleProvider;

public class DateUtils2 {

	/**
	 * Order matters to parseDate: the first pattern that parses wins, and parsing need not consume
	 * the whole string. A value with fractional seconds therefore already matches the first
	 * pattern, and the fraction is dropped. A date-only value fails the first two patterns because
	 * the time is missing.
	 */
	public static final String[] DATE_PATTERNS = new String[] {
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss.S",
			"yyyy-MM-dd"
	};

	public static String formatDate(Context context, Calendar cal, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, LocaleProvider.getInstance().getLocale(context));
		return sdf.format(cal.getTime());
	}
	
	public static String formatDateWithTimeZone(Context context, Calendar cal, String format, String timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, LocaleProvider.getInstance().getLocale(context));

		// A null or empty zone keeps the formatter's default zone; TimeZone.getTimeZone maps an
		// unknown ID to GMT.
		if (!TextUtils.isEmpty(timeZone)) {
			sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		}

		return sdf.format(cal.getTime());
	}

	/**
	 * Counts both end days inclusively and assumes cal1 is not after cal2. Same year: day 10 to
	 * day 12 gives 3. Across years: cal1 on day 364 of a 365-day year and cal2 on day 2 of the
	 * next year gives 365 - 364 + 1 + 2 = 4, plus the full length of every year strictly between
	 * them.
	 */
	public static int daysBetween(Calendar cal1, Calendar cal2) {
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			return cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR) + 1;
		} else {
			int result = cal1.getActualMaximum(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR) + 1 + cal2.get(Calendar.DAY_OF_YEAR);
			// GMT helper whose year is stepped through each intervening year, so that
			// getActualMaximum(DAY_OF_YEAR) yields that year's 365 or 366.
			Calendar leappingHelper = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			leappingHelper.clear();
			leappingHelper.setTimeInMillis(cal1.getTimeInMillis());
			leappingHelper.set(Calendar.MONTH, 5);

			for (int i = cal1.get(Calendar.YEAR) + 1; i < cal2.get(Calendar.YEAR); i++) {
				leappingHelper.set(Calendar.YEAR, i);
				result += leappingHelper.getActualMaximum(Calendar.DAY_OF_YEAR);
			}

			return result; 
		}
	}

	public static String getDayMonthPattern(Context context) {
		if (Build.VERSION.SDK_INT >= 18) {
			return android.text.format.DateFormat.getBestDateTimePattern(
					LocaleProvider.getInstance().getLocale(context),"dd/MM");
		} else {
			return "dd/MM";
		}
	}

	public static String getWeekdayPattern(Context context) {
		if (Build.VERSION.SDK_INT >= 18) {
			return android.text.format.DateFormat.getBestDateTimePattern(
					LocaleProvider.getInstance().getLocale(context), "EEEE");
		} else {
			return "EEEE";
		}
	}
	
	public static String getDayPattern(Context context) {
		if (Build.VERSION.SDK_INT >= 18) {
			return android.text.format.DateFormat.getBestDateTimePattern(
					LocaleProvider.getInstance().getLocale(context), "dd");
		} else {
			return "dd";
		}
	}
	
	public static String getDatePattern(Context context) {
		return getLocalizedPattern(context, "dd/MM/yyyy", "MM/dd/yyyy");
	}
	
	public static String getDateTimePattern(Context context) {
		// The 24-hour setting is read from the app-wide context, not the one passed in; the
		// 12-hour patterns add an am/pm marker.
		if (android.text.format.DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
			return getLocalizedPattern(context, "dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm");
		} else {
			return getLocalizedPattern(context, "dd/MM/yyyy hh:mm aa", "MM/dd/yyyy hh:mm aa");
		}
	}
	
	/**
	 * On API 18 and up only defaultPattern is used, as a skeleton for the locale's best pattern,
	 * and englishPattern is ignored. Below that, englishPattern is used just for the en_US locale.
	 */
	public static String getLocalizedPattern(final Context context, final String defaultPattern, final String englishPattern) {
		String result;
		
		if (Build.VERSION.SDK_INT >= 18) {
			result = android.text.format.DateFormat.getBestDateTimePattern(
					LocaleProvider.getInstance().getLocale(context), defaultPattern);
		} else if (LocaleProvider.getInstance().getLocale(context).toString().equalsIgnoreCase("en_us")) {
			result = englishPattern;
		} else {
			result = defaultPattern;
		}
		
		return result;
	}
	
	public static String getDateTimeSecondsPattern(Context context) {
		return getLocalizedPattern(context, "dd/MM/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm:ss");
	}

	public static String getMonthPattern(Context context) {
		if (Build.VERSION.SDK_INT >= 18) {
			return android.text.format.DateFormat.getBestDateTimePattern(
					LocaleProvider.getInstance().getLocale(context), "MM");
		} else {
			return "MM";
		}
	}

	public static String getMonthYearPattern(Context context) {
		if (Build.VERSION.SDK_INT >= 18) {
			return android.text.format.DateFormat.getBestDateTimePattern(
					LocaleProvider.getInstance().getLocale(context), "MM/yyyy");
		} else {
			return "MM/yyyy";
		}
	}

	/**
	 * Inclusive month count with cal1 as the later calendar, the reverse of daysBetween's order.
	 * January (cal2) to March (cal1) of the same year gives 0 * 12 + (2 - 0) + 1 = 3.
	 */
	public static int monthsBetween(Calendar cal1, Calendar cal2) {
		return (cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR)) * 12 +
				(cal1.get(Calendar.MONTH) - cal2.get(Calendar.MONTH)) + 1;
	}

	/**
	 * Removes the year and the separators touching it from the locale's short date pattern:
	 * "M/d/yy" becomes "M/d" and "dd.MM.yy" becomes "dd.MM". The cast assumes getDateInstance
	 * returns a SimpleDateFormat.
	 */
	public static java.text.DateFormat getDateFormatWithoutYear(Locale locale) {

		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
		String pattern = df.toPattern();
		String yearLess = pattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
		df.applyPattern(yearLess);

		return df;
	}

	/**
	 * Returns a UTC calendar from the first pattern that parses. It returns null for empty input
	 * or when no pattern matches.
	 */
	public static GregorianCalendar parseDate(String dateString) {
		if (TextUtils.isEmpty(dateString)) {
			return null;
		}

		GregorianCalendar result = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());

		for (String pattern : DATE_PATTERNS) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				long resultMillis = dateFormat.parse(dateString).getTime();
				result.setTimeInMillis(resultMillis);

				return result;
			} catch (ParseException e) {}
		}

		return null;
	}

	/**
	 * The timestamp is read as milliseconds since the epoch; non-numeric text throws
	 * NumberFormatException.
	 */
	public static GregorianCalendar parseTimestamp(String timestamp) {
		if (TextUtils.isEmpty(timestamp)) {
			return null;
		}

		GregorianCalendar result = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());

		if (DATE_PATTERNS.length > 0) {
			String standardDatePattern = DATE_PATTERNS[0];
			SimpleDateFormat dateFormat = new SimpleDateFormat(standardDatePattern, Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			result.setTimeInMillis(Long.parseLong(timestamp));

			return result;
		}

		return null;
	}

}
