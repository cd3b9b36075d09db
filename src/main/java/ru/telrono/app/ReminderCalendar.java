/*
 * Computes the next occurrence of a reminder, in epoch milliseconds, strictly after a given
 * instant. A local date and time are built in the given zone, then stepped forward by whole days
 * or whole months from the periodicity. A result of 0 means no such occurrence.
 */
package ru.telrono.app;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

final class ReminderCalendar {
  static long next(
      String dueDate,
      String dueTime,
      String periodicity,
      long afterMillis,
      TimeZone timeZone
  ) {
    // Dates not in yyyy-MM-dd form give 0.
    if (dueDate == null || !dueDate.matches("\\d{4}-\\d{2}-\\d{2}")) return 0L;
    // A missing or malformed time such as "24:00" falls back to 09:00.
    String time = dueTime != null && dueTime.matches("([01]\\d|2[0-3]):[0-5]\\d")
        ? dueTime
        : "09:00";
    int hour = Integer.parseInt(time.substring(0, 2));
    int minute = Integer.parseInt(time.substring(3, 5));
    Calendar base = new GregorianCalendar(timeZone);
    base.clear();
    base.setLenient(false);
    try {
      base.set(
          Integer.parseInt(dueDate.substring(0, 4)),
          Integer.parseInt(dueDate.substring(5, 7)) - 1,
          Integer.parseInt(dueDate.substring(8, 10)),
          12,
          0
      );
      // Validates the date strictly before switching to lenient mode.
      base.getTimeInMillis();
      base.setLenient(true);
      base.set(Calendar.HOUR_OF_DAY, hour);
      base.set(Calendar.MINUTE, minute);
      // The first occurrence is returned as is when it is still in the future, whatever the
      // periodicity.
      if (base.getTimeInMillis() > afterMillis) return base.getTimeInMillis();
    } catch (IllegalArgumentException error) {
      return 0L;
    }

    int periodDays = "daily".equals(periodicity) ? 1 : "weekly".equals(periodicity) ? 7 : 0;
    int periodMonths = "monthly".equals(periodicity)
        ? 1
        : "every_3_months".equals(periodicity)
            ? 3
            : "every_6_months".equals(periodicity)
                ? 6
                : "yearly".equals(periodicity)
                    ? 12
                    : 0;
    // "once" or any unknown periodicity has no later occurrence.
    if (periodDays == 0 && periodMonths == 0) return 0L;

    Calendar afterCalendar = new GregorianCalendar(timeZone);
    afterCalendar.setTimeInMillis(afterMillis);
    // The index starts about one period before the estimate so the loop lands on the first later
    // one; e.g. daily, base 10.5 days before afterMillis: 10 / 1 - 1 = 9.
    long index = periodDays > 0
        ? Math.max(
            0,
            ((afterMillis - base.getTimeInMillis()) / 86_400_000L / periodDays) - 1
        )
        : Math.max(
            0,
            (((afterCalendar.get(Calendar.YEAR) - base.get(Calendar.YEAR))
                * 12L)
                + afterCalendar.get(Calendar.MONTH)
                - base.get(Calendar.MONTH)) / periodMonths - 1
        );
    // Stops before index times the period could overflow the int passed to add.
    while (index < Integer.MAX_VALUE / Math.max(periodDays, periodMonths)) {
      Calendar candidate = (Calendar) base.clone();
      candidate.setLenient(true);
      if (periodDays > 0) candidate.add(Calendar.DAY_OF_MONTH, (int) index * periodDays);
      else {
        // Moving to day 1 first stops month arithmetic from rolling over; e.g. base Jan 31,
        // monthly, index 1: Feb 1, then day min(31, 28) = 28.
        candidate.set(Calendar.DAY_OF_MONTH, 1);
        candidate.add(Calendar.MONTH, (int) index * periodMonths);
        candidate.set(
            Calendar.DAY_OF_MONTH,
            Math.min(
                base.get(Calendar.DAY_OF_MONTH),
                candidate.getActualMaximum(Calendar.DAY_OF_MONTH)
            )
        );
      }
      // Reapplied so each candidate keeps the same local wall-clock time.
      candidate.set(Calendar.HOUR_OF_DAY, hour);
      candidate.set(Calendar.MINUTE, minute);
      if (candidate.getTimeInMillis() > afterMillis) {
        return candidate.getTimeInMillis();
      }
      index += 1L;
    }
    return 0L;
  }
}
