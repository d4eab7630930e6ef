/*
 * Checks two Gson deserializers for GregorianCalendar, one reading date text as UTC and one
 * reading epoch milliseconds, by parsing a one-field Dated holder, and the inclusive day and month
 * counts of DateUtils2. Expected instants come from utc(); the span tests use day(), which builds
 * midnight in the default time zone.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evnelio.common.utils.DateUtils2;

/** Dates as the API clients read them (their Gson deserializers), and the day / month spans of the charts. */
@RunWith(RobolectricTestRunner.class)
public class DatesTest {

    /**
     * Holder whose only field has the registered type, so Gson routes "when" through the adapter
     * under test.
     */
    static class Dated {
        GregorianCalendar when;
    }

    @Test
    public void jsonDatesReadAsUtcTextOrEpochMillis() {
        // ServicesApiClient / BaseApiClient register both; each one alone:
        Gson text = new GsonBuilder().registerTypeAdapter(GregorianCalendar.class,
                new com.evnelio.common.utils.GregorianCalendarDeserializer()).create();
        Gson millis = new GsonBuilder().registerTypeAdapter(GregorianCalendar.class,
                new com.evnelio.common.api.GregorianCalendarDeserializer()).create();

        // The expected value is built in UTC, so reading the text in the default zone would fail
        // here.
        assertEquals(utc(2024, Calendar.MARCH, 5, 14, 7, 9), text.fromJson("{\"when\":\"2024-03-05 14:07:09\"}", Dated.class).when.getTimeInMillis());
        // no time: the date-only pattern, midnight UTC
        assertEquals(utc(2024, Calendar.MARCH, 5, 0, 0, 0), text.fromJson("{\"when\":\"2024-03-05\"}", Dated.class).when.getTimeInMillis());
        // Day-first text matches neither pattern and yields a null field rather than an exception;
        // so does the empty string.
        assertNull(text.fromJson("{\"when\":\"05/03/2024\"}", Dated.class).when);
        assertNull(text.fromJson("{\"when\":\"\"}", Dated.class).when);

        // The number is taken as milliseconds since the epoch, unchanged.
        assertEquals(1709647629000L, millis.fromJson("{\"when\":1709647629000}", Dated.class).when.getTimeInMillis());
    }

    @Test
    public void spansCountBothEndsAcrossYearsAndLeapDays() {
        // Both ends count: the 10th, 11th and 12th give 3, not 2.
        assertEquals(3, DateUtils2.daysBetween(day(2024, Calendar.MARCH, 10), day(2024, Calendar.MARCH, 12)));
        // Dec 31 2023 .. Jan 1 2025: 1 + 366 (2024 is a leap year) + 1
        assertEquals(368, DateUtils2.daysBetween(day(2023, Calendar.DECEMBER, 31), day(2025, Calendar.JANUARY, 1)));
        // the later month first
        assertEquals(1, DateUtils2.monthsBetween(day(2024, Calendar.MARCH, 31), day(2024, Calendar.MARCH, 1)));
        // November 2024 to January 2025 counts November, December and January, 3 across the year
        // change.
        assertEquals(3, DateUtils2.monthsBetween(day(2025, Calendar.JANUARY, 1), day(2024, Calendar.NOVEMBER, 30)));
    }

    private static long utc(int y, int m, int d, int h, int min, int s) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() drops the current time's milliseconds, which set() would otherwise keep, so the
        // result is exact to the second.
        c.clear();
        c.set(y, m, d, h, min, s);
        return c.getTimeInMillis();
    }

    private static Calendar day(int y, int m, int d) {
        return new GregorianCalendar(y, m, d);
    }
}
