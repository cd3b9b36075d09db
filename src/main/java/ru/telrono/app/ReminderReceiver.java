/*
 * Stores reminders as a JSON list in private preferences, keeps one alarm per reminder and shows a
 * notification when an alarm fires. replace rebuilds the list, cancels old alarms, commits, then
 * schedules each remaining item; onReceive either rebuilds from the store for foreign broadcasts
 * or advances the fired item to its next occurrence before notifying. Both run under one lock, so
 * the stored list and alarms change together.
 */
package ru.telrono.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
  private static final String STORE = "tvv_pet_dates";
  private static final String CHANNEL = "tvv_pet_dates";
  private static final String ACTION = "ru.telrono.app.REMINDER";
  /**
   * Shared by replace and onReceive so the stored list is never read and rewritten by both at
   * once.
   */
  private static final Object LOCK = new Object();

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  /**
   * A missing or unparsable store reads as an empty list.
   */
  private static JSONArray read(Context context) {
    try {
      return new JSONArray(preferences(context).getString("items", "[]"));
    } catch (Exception error) {
      return new JSONArray();
    }
  }

  /**
   * The reminder id is the request code; extras do not distinguish PendingIntents, so cancelling
   * with 0 still matches the alarm set with the real time, and FLAG_UPDATE_CURRENT swaps in the
   * new extras.
   */
  private static PendingIntent alarmIntent(Context context, int id, long scheduledAt) {
    Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION);
    intent.putExtra("id", id).putExtra("scheduled_at", scheduledAt);
    return PendingIntent.getBroadcast(
        context,
        id,
        intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  private static long next(JSONObject reminder, long afterMillis) {
    return ReminderCalendar.next(
        reminder.optString("due_date"),
        reminder.optString("due_time", "09:00"),
        reminder.optString("periodicity", "once"),
        afterMillis,
        TimeZone.getDefault()
    );
  }

  private static boolean allowed(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED)
        && NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  private static void schedule(Context context, JSONObject reminder) {
    long nextAt = reminder.optLong("next_at");
    // Items without a future occurrence or without notification permission get no alarm.
    if (nextAt <= 0L || !allowed(context)) return;
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
        .setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            nextAt,
            alarmIntent(context, reminder.optInt("id"), nextAt)
        );
  }

  /**
   * Returns how many reminders were kept; throws when the store cannot be written.
   */
  static int replace(Context context, JSONArray input) throws Exception {
    synchronized (LOCK) {
      JSONArray previous = read(context);
      Set<Integer> seen = new HashSet<>();
      JSONArray items = new JSONArray();
      long now = System.currentTimeMillis();
      for (int index = 0; index < input.length(); index++) {
        JSONObject source = input.optJSONObject(index);
        if (source == null) continue;
        long rawId = source.optLong("id");
        // Ids must fit a positive int because they become request codes and notification ids.
        if (rawId < 1 || rawId > Integer.MAX_VALUE) continue;
        // Short-circuiting means done or inactive ids never enter seen, so their shown
        // notifications are removed below; a later duplicate id is skipped.
        if (source.optBoolean("is_done")
            || source.optBoolean("completed")
            || (source.has("is_active") && source.optInt("is_active", 1) == 0)
            || !seen.add((int) rawId)) {
          continue;
        }
        JSONObject item = new JSONObject();
        item.put("id", rawId)
            .put("title", source.optString("title", "Важная дата питомца"))
            .put("due_date", source.optString("due_date"))
            .put("due_time", source.optString("due_time", "09:00"))
            .put("periodicity", source.optString("periodicity", "once"));
        // Items whose next_at is 0 are dropped but stay in seen, so their shown notification
        // remains.
        item.put("next_at", next(item, now));
        if (item.optLong("next_at") > 0) {
          items.put(item);
        }
      }

      // Cancel all previously stored alarms; drop shown notifications of
      // reminders that are no longer present.
      AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      for (int index = 0; index < previous.length(); index++) {
        int id = previous.getJSONObject(index).optInt("id");
        manager.cancel(alarmIntent(context, id, 0L));
        if (!seen.contains(id)) {
          NotificationManagerCompat.from(context).cancel("tvv_pet_date", id);
        }
      }

      // commit writes synchronously so a failure surfaces to the plugin call as an error.
      if (!preferences(context).edit().putString("items", items.toString()).commit()) {
        throw new IllegalStateException("reminder_store_failed");
      }
      // The channel must exist before notifications appear on Android O and later.
      createChannel(context);
      for (int index = 0; index < items.length(); index++) {
        schedule(context, items.getJSONObject(index));
      }
      return items.length();
    }
  }

  private static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        "Важные даты питомца",
        NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription("Сохранённые напоминания о питомцах");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .createNotificationChannel(channel);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    synchronized (LOCK) { try {
    // replace recomputes next_at from the current time, so occurrences missed while no alarm was
    // set are skipped rather than shown.
    if (!ACTION.equals(intent.getAction())) {
      // Any other broadcast reschedules the stored reminders.
      replace(context, read(context));
      return;
    }
    int id = intent.getIntExtra("id", 0);
    long scheduledAt = intent.getLongExtra("scheduled_at", 0L);
    JSONArray items = read(context);
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index);
      if (item.optInt("id") != id) continue;
      // Ignores alarms for removed ids and alarms whose time no longer matches the stored
      // occurrence, e.g. one left from before a resync.
      if (scheduledAt <= 0L || item.optLong("next_at") != scheduledAt) continue;

      long now = System.currentTimeMillis();
      if (now < scheduledAt) {
        // The alarm fired early: reschedule the same occurrence.
        schedule(context, item);
        return;
      }

      // Advance to the next occurrence after both now and the original alarm time.
      item.put("next_at", next(item, Math.max(now, scheduledAt)));
      // Commit the new occurrence before showing a notification.
      if (!preferences(context).edit().putString("items", items.toString()).commit()) {
        // Without a saved next occurrence, no notification is shown and no new alarm is set.
        return;
      }
      // Does nothing when next_at became 0, ending one-time reminders.
      schedule(context, item);

      if (!allowed(context)) {
        return;
      }
      createChannel(context);
      Intent open = new Intent(context, MainActivity.class)
          .setAction(Intent.ACTION_VIEW)
          .setData(Uri.parse("telrono://reminders"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Using the id as request code gives each reminder its own content intent.
      PendingIntent pending = PendingIntent.getActivity(
          context,
          id,
          open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
          .setSmallIcon(R.drawable.ic_stat_paw)
          .setColor(0xff1476d4)
          .setContentTitle("PawCare")
          .setContentText(item.optString("title", "Важная дата питомца"))
          .setStyle(new NotificationCompat.BigTextStyle().bigText(item.optString("title")))
          .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
          .setAutoCancel(true)
          .setContentIntent(pending);
      // The tag and id match the cancel in replace, so removed reminders lose their notification.
      NotificationManagerCompat.from(context).notify("tvv_pet_date", id, notification.build());
      return;
    }
    } catch (Exception ignored) {
    } }
  }
}
