/*
 * Checks that the launcher entry for ru.telrono.app starts MainActivity and that its bridge has
 * the NativeDocuments and NativeReminders plugins registered. It also checks that the WebView
 * loaded the bridge's app URL and that the bridge's local server answers a GET for that URL's root
 * with status 200 and an empty body that contains the androidBridge script.
 */
package ru.telrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithBothPluginsOnTheAppPage() {
    MainActivity activity = Host.start();
    assertEquals(MainActivity.class.getName(), activity.getPackageManager()
        .getLaunchIntentForPackage("ru.telrono.app").getComponent().getClassName());
    Bridge bridge = activity.getBridge();

    assertNotNull(bridge.getPlugin("NativeDocuments"));
    assertNotNull(bridge.getPlugin("NativeReminders"));
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    assertEquals(bridge.getAppUrl(), url);
    // The local server answers the WebView's request for that URL with the app's page, with
    // Capacitor's bridge script put in.
    WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get(url + "/"));
    assertEquals(200, page.getStatusCode());
    // The \A delimiter matches only at the start of input, so next() returns the whole stream as
    // one token.
    String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
    assertTrue(html.contains("<body></body>"));
    assertTrue(html.contains("androidBridge"));
  }

  /**
   * A main-frame GET with no headers, no gesture and no redirect, which is all
   * shouldInterceptRequest is given here.
   */
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse(url);
      }

      public boolean isForMainFrame() {
        return true;
      }

      public boolean isRedirect() {
        return false;
      }

      public boolean hasGesture() {
        return false;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    };
  }
}
