/*
 * Drives NativeReminders.sync and clear through the bridge with the clock fixed at 10 March 2026
 * 12:00 local time. Each test then compares the scheduled alarms and the stored items, both keyed
 * by reminder id. sync replaces the whole list and reports how many reminders it kept. Without
 * notification permission a reminder is still stored but gets no alarm.
 */
package ru.telrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.telrono.app.Host.alarms;
import static ru.telrono.app.Host.at;
import static ru.telrono.app.Host.stored;

import android.Manifest;
import android.app.NotificationManager;
import android.os.SystemClock;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NativeRemindersPluginTest {
  private MainActivity activity;

  @Before
  public void start() {
    // The clock is set before the activity starts, so every step sees the same "now".
    SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 12, 0));
    activity = Host.start();
  }

  private static void allowNotifications() {
    Shadows.shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * Fails the test on any rejection and returns the count in data.scheduled.
   */
  private int sync(String items) throws Exception {
    JSONObject answer = Host.call(activity, "NativeReminders", "sync", items);
    assertTrue(answer.getBoolean("success"));
    return answer.getJSONObject("data").getInt("scheduled");
  }

  @Test
  public void syncKeepsTheValidRemindersAndSetsOneAlarmEach() throws Exception {
    allowNotifications();
    // Only ids 1 and 2 are kept. Daily from 1 March at 08:15 next falls on 11 March 08:15, and id
    // 2 without a time gets 09:00. The second id 2 is dropped, so the first entry wins. The items
    // marked done, completed or inactive are dropped, and so are id 0 and the id beyond int range.
    // The past one-time date of 9 March is dropped, as is the impossible date 30 February.
    int scheduled = sync("{'items': ["
        + "{'id': 1, 'title': 'Корм', 'due_date': '2026-03-01', 'due_time': '08:15',"
        + " 'periodicity': 'daily'},"
        + "{'id': 2, 'due_date': '2026-04-02'},"
        + "{'id': 2, 'due_date': '2026-05-01'},"
        + "{'id': 3, 'due_date': '2026-05-01', 'is_done': true},"
        + "{'id': 4, 'due_date': '2026-05-01', 'completed': true},"
        + "{'id': 5, 'due_date': '2026-05-01', 'is_active': 0},"
        + "{'id': 0, 'due_date': '2026-05-01'},"
        + "{'id': 3000000000, 'due_date': '2026-05-01'},"
        + "{'id': 6, 'due_date': '2026-03-09'},"
        + "{'id': 7, 'due_date': '2026-02-30'}]}");

    assertEquals(2, scheduled);
    Map<Integer, Long> expected = Map.of(1, at(2026, 3, 11, 8, 15), 2, at(2026, 4, 2, 9, 0));
    assertEquals(expected, alarms());
    assertEquals(expected, stored());

    // Another list cancels the alarms of the first one.
    assertEquals(1, sync("{'items': [{'id': 8, 'due_date': '2026-06-01', 'due_time': '10:00'}]}"));
    assertEquals(Map.of(8, at(2026, 6, 1, 10, 0)), alarms());

    // No items at all clears everything.
    assertEquals(0, sync("{}"));
    assertEquals(Map.of(), alarms());
    assertEquals(Map.of(), stored());
  }

  @Test
  public void syncCountsButSetsNoAlarmWithoutTheNotificationPermission() throws Exception {
    // Permission is never granted here, so the reminder is counted and stored with its next time
    // but gets no alarm.
    assertEquals(1, sync("{'items': [{'id': 1, 'due_date': '2026-04-02'}]}"));
    assertEquals(Map.of(), alarms());
    assertEquals(Map.of(1, at(2026, 4, 2, 9, 0)), stored());
  }

  @Test
  public void clearCancelsTheAlarmsEmptiesTheStoreAndRemovesShownReminders() throws Exception {
    allowNotifications();
    sync("{'items': [{'id': 1, 'due_date': '2026-03-10', 'due_time': '18:00'},"
        + "{'id': 2, 'due_date': '2026-04-02'}]}");
    // The clock is moved to the alarm's time before firing, so the receiver treats it as due and
    // shows the notification.
    SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 18, 0));
    Host.fireAlarm(1);
    NotificationManager notifications =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    assertEquals(1, notifications.getActiveNotifications().length);

    assertTrue(Host.call(activity, "NativeReminders", "clear", "{}").getBoolean("success"));

    assertEquals(Map.of(), alarms());
    assertEquals(Map.of(), stored());
    assertEquals(0, notifications.getActiveNotifications().length);
  }
}
