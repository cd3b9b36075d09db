/*
 * Runs the app inside Robolectric and acts as the page and the device for the tests. start builds
 * MainActivity once a WebView package is set, and call then needs that activity, because it posts
 * a JSON message to its bridge's androidBridge interface and idles every looper until the answer
 * with the matching callbackId has been evaluated. alarms, fireAlarm and stored read the
 * application's shadow AlarmManager and its shared preferences. Each of these keys a reminder by
 * the "id" int its alarm intent or stored item carries.
 */
package ru.telrono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and calls its plugins as the page does. */
final class Host {
  /**
   * Source of callbackIds for call: it only grows, so no two calls get the same id while the class
   * stays loaded, and a stale answer from an earlier call never matches.
   */
  private static int calls;

  private Host() {}

  static MainActivity start() {
    // Stand-in for the device: the host has no WebView package.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.0";
    // Must come before buildActivity, because setup() drives the activity through create, start
    // and resume, which builds the bridge and its WebView.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Posts a call to the bridge as the page sends it and returns what the page gets back. The
   * options are JSON written with single quotes.
   */
  static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // Pre-increment, so the first call in a run uses id "1".
    String id = String.valueOf(++calls);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options.replace('\'', '"')
            + "}");
    // A plugin may pass work to another looper (print runs on the main one), so one idle pass may
    // not be enough; up to 100 passes over all loopers are tried before giving up with an
    // AssertionError.
    for (int round = 0; round < 100; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
        // The answer is taken to be the JSON between the script's first '(' and its last ')', so
        // for a script such as x({"callbackId":"3"}) it parses {"callbackId":"3"}.
        return new JSONObject(
            script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      }
    }
    throw new AssertionError("no answer to " + plugin + "." + method);
  }

  /** A local time in the default time zone. */
  static long at(int year, int month, int day, int hour, int minute) {
    // month is 1-based here and 0-based in GregorianCalendar, so at(2026, 3, 10, 12, 0) is 10
    // March 2026 at 12:00, with zero seconds and milliseconds.
    return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
  }

  private static AlarmManager alarmManager() {
    return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
  }

  /** The reminder id that the alarm's intent carries. */
  private static int idOf(ScheduledAlarm alarm) {
    // Gives 0 when the intent has no "id" extra.
    return shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0);
  }

  /** Reminder id to the time of its alarm, for every alarm that stands. */
  static Map<Integer, Long> alarms() {
    // If two alarms carry the same id, the later one in the shadow's list overwrites the earlier,
    // so the map shows one time per reminder.
    Map<Integer, Long> alarms = new TreeMap<>();
    for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
      alarms.put(idOf(alarm), alarm.triggerAtTime);
    }
    return alarms;
  }

  /** Fires a reminder's alarm as the alarm service does and lets the receiver run. */
  static void fireAlarm(int id) {
    for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
      // Every alarm with this id is fired, not just the first one.
      if (idOf(alarm) == id) shadowOf(alarmManager()).fireAlarm(alarm);
    }
    // The receiver runs on the main looper, so it has done its work only after this idle.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Reminder id to its next occurrence, for every stored reminder. */
  static Map<Integer, Long> stored() throws Exception {
    Map<Integer, Long> stored = new TreeMap<>();
    // Uses "[]" when nothing is stored, which gives an empty map.
    JSONArray items = new JSONArray(RuntimeEnvironment.getApplication()
        .getSharedPreferences("tvv_pet_dates", Context.MODE_PRIVATE).getString("items", "[]"));
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index);
      stored.put(item.getInt("id"), item.getLong("next_at"));
    }
    return stored;
  }

  /** Stand-in for the device's WebView, which the bridge asks for its service worker client. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    /**
     * Each call returns a new controller whose web settings are null and which ignores the client
     * it is given.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
