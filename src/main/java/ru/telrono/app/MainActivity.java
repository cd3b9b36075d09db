/*
 * Registers both native plugins with the Capacitor bridge before the base activity's own creation
 * runs.
 */
package ru.telrono.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeDocumentsPlugin.class);
    registerPlugin(NativeRemindersPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
