package ru.telrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.telrono.app.Host.alarms;
import static ru.telrono.app.Host.at;
import static ru.telrono.app.Host.stored;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Map<Integer, Long> before;

  @Before
  public void store() throws Exception {
    SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 12, 0));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The JSON is written with single quotes, which are swapped for double quotes before parsing.
    ReminderReceiver.replace(app, new JSONArray(("[{'id': 1, 'title': 'Прививка',"
        + " 'due_date': '2026-03-10', 'due_time': '18:00', 'periodicity': 'weekly'},"
        + " {'id': 2, 'due_date': '2026-03-31', 'periodicity': 'monthly'}]").replace('\'', '"')));
    // A snapshot of the alarms just set: 1 at 10 March 18:00 and 2 at 31 March 09:00. The tests
    // compare against it to show that nothing moved.
    before = alarms();
  }

  private Notification shown() {
    // Looks the notification up by tag "tvv_pet_date" and id 1; the result is null when none was
    // posted.
    return shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification("tvv_pet_date", 1);
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    // sendBroadcast delivers through the main looper, so the receiver has run only after this
    // idle.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void alarmPostsTheReminderAndMovesItToItsNextOccurrence() throws Exception {
    SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 18, 0));
    Host.fireAlarm(1);

    assertEquals("tvv_pet_dates", shown().getChannelId());
    assertEquals("Прививка", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The weekly reminder moves seven days to 17 March 18:00, while reminder 2 keeps its time and
    // its alarm.
    Map<Integer, Long> next = Map.of(1, at(2026, 3, 17, 18, 0), 2, at(2026, 3, 31, 9, 0));
    assertEquals(next, stored());
    assertEquals(next, alarms());
  }

  @Test
  public void earlyAlarmIsSetAgainAndStaleOneChangesNothing() throws Exception {
    // An hour before 18:00 the alarm is early, so it is set again for the same time and the
    // snapshot still holds.
    SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 17, 0));
    Host.fireAlarm(1);
    assertEquals(before, alarms());

    SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 18, 0));
    // The scheduled_at of 3 March 18:00 differs from the stored 10 March 18:00, so the broadcast
    // is ignored even though the clock is now at the due time.
    broadcast(new Intent(app, ReminderReceiver.class).setAction("ru.telrono.app.REMINDER")
        .putExtra("id", 1).putExtra("scheduled_at", at(2026, 3, 3, 18, 0)));
    assertEquals(before, stored());
    assertNull(shown());
  }

  @Test
  public void otherBroadcastsSetEveryStoredAlarmAgain() throws Exception {
    AlarmManager manager = app.getSystemService(AlarmManager.class);
    // All alarms are cancelled first, so any that exist after the boot broadcast must have been
    // set again by the receiver.
    for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
      manager.cancel(alarm.operation);
    }
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(before, alarms());

    TimeZone zone = TimeZone.getDefault();
    try {
      // 22:00 there: today's 18:00 has passed.
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Vladivostok"));
      broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
      // The at values here are read in the Vladivostok zone, so reminder 1 skips to next week's
      // 18:00 and reminder 2 keeps 09:00 local.
      assertEquals(Map.of(1, at(2026, 3, 17, 18, 0), 2, at(2026, 3, 31, 9, 0)), alarms());
    } finally {
      // Restores the default zone so that later tests compute their times in the zone they expect.
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void tappingTheReminderOpensTheAppOnItsRemindersUrl() throws Exception {
    SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 18, 0));
    Host.fireAlarm(1);
    shown().contentIntent.send();

    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("telrono://reminders", opened.getDataString());
    // Resolving a plain VIEW intent for this URI shows that MainActivity is the activity that
    // handles it.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(opened.getDataString()));
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
  }
}
