/*
 * Unit tests of ReminderCalendar.next, which takes a date, a time, a periodicity, an instant and a
 * zone. It returns the epoch milliseconds of the first occurrence after that instant, or 0 when
 * there is none. All checks use UTC except one, which uses Berlin.
 */
package ru.telrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.Test;

public class ReminderCalendarTest {
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private static long utc(String dateTime) {
    // Appends seconds and a zone, so "2026-03-10T12:00" parses as 2026-03-10T12:00:00Z.
    return Instant.parse(dateTime + ":00Z").toEpochMilli();
  }

  private static long next(String date, String time, String periodicity, String after) {
    return ReminderCalendar.next(date, time, periodicity, utc(after), UTC);
  }

  @Test
  public void eachPeriodicityGivesItsFirstOccurrenceAfterTheGivenTime() {
    String after = "2026-03-10T12:00";
    assertEquals(utc("2026-03-20T07:30"), next("2026-03-20", "07:30", "once", after));
    // A one-time date already passed gives 0.
    assertEquals(0L, next("2025-01-15", "09:00", "once", after));
    assertEquals(utc("2026-03-11T09:00"), next("2025-01-15", "09:00", "daily", after));
    // 15 January 2025 and 11 March 2026 are both Wednesdays, so the weekly series lands on the
    // same next day as the daily one.
    assertEquals(utc("2026-03-11T09:00"), next("2025-01-15", "09:00", "weekly", after));
    assertEquals(utc("2026-03-15T09:00"), next("2025-01-15", "09:00", "monthly", after));
    // The series runs 15 April, July and October 2025, then January and April 2026. January 2026
    // has passed, so 15 April 2026 is next.
    assertEquals(utc("2026-04-15T09:00"), next("2025-01-15", "09:00", "every_3_months", after));
    assertEquals(utc("2026-07-15T09:00"), next("2025-01-15", "09:00", "every_6_months", after));
    assertEquals(utc("2027-01-15T09:00"), next("2025-01-15", "09:00", "yearly", after));
  }

  @Test
  public void monthEndIsClampedToTheLastDayOfAShorterMonth() {
    String first = "2026-01-31";
    assertEquals(utc("2026-02-28T09:00"), next(first, "09:00", "monthly", "2026-02-01T00:00"));
    // Clamping to 28 February does not carry forward, so March returns to the 31st.
    assertEquals(utc("2026-03-31T09:00"), next(first, "09:00", "monthly", "2026-03-01T00:00"));
  }

  @Test
  public void malformedInputGivesNothingOrTheDefaultTime() {
    String after = "2026-01-01T00:00";
    assertEquals(0L, next("2026-02-30", "09:00", "daily", after));
    assertEquals(0L, next("2026-3-1", "09:00", "daily", after));
    // A time out of range falls back to 09:00.
    assertEquals(utc("2026-03-01T09:00"), next("2026-03-01", "25:00", "once", after));
    // An unknown periodicity behaves like once: the date counts if it is still ahead, and gives 0
    // after it, as the next line shows.
    assertEquals(utc("2026-03-01T09:00"), next("2026-03-01", "09:00", "hourly", after));
    assertEquals(0L, next("2026-03-01", "09:00", "hourly", "2026-03-02T00:00"));
    // A time inside a daylight saving gap still gives the day.
    assertTrue(ReminderCalendar.next(
        "2026-03-29", "02:30", "once", 0L, TimeZone.getTimeZone("Europe/Berlin")) > 0L);
  }
}
