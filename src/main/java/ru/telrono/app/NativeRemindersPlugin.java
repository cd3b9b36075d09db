/*
 * Bridges the web layer to the reminder store: sync replaces all stored reminders with the given
 * list and reports how many got a future occurrence, and clear replaces them with nothing.
 */
package ru.telrono.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeReminders")
public class NativeRemindersPlugin extends Plugin {
  @PluginMethod
  public void sync(PluginCall call) {
    try {
      // A missing items key becomes an empty list, which removes every stored reminder.
      JSArray items = call.getArray("items", new JSArray());
      int count = ReminderReceiver.replace(getContext(), items);
      JSObject result = new JSObject();
      result.put("scheduled", count);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Не удалось обновить напоминания", error);
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    try {
      // Same path as syncing an empty list: alarms cancelled, stored list emptied, shown
      // notifications removed.
      ReminderReceiver.replace(getContext(), new JSArray());
      call.resolve();
    } catch (Exception error) {
      call.reject("Не удалось отключить напоминания", error);
    }
  }
}
