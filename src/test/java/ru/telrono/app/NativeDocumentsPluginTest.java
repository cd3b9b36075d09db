/*
 * Calls NativeDocuments.print through the bridge while Spooler replaces PrintManager.print. One
 * test checks that the job asks for ISO A4 and is sent from the main looper. The other makes the
 * spooler throw and checks that the page gets a rejection carrying the plugin's own message.
 */
package ru.telrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeDocumentsPluginTest.Spooler.class)
public class NativeDocumentsPluginTest {
  /** Stands in for the host's print spooler: records the job it is asked to print, or fails. */
  @Implements(PrintManager.class)
  public static class Spooler {
    /**
     * These fields are static because the tests cannot reach the shadow instance that Robolectric
     * creates, so the tests and the shadow exchange values through the class.
     */
    static PrintAttributes printed;
    static Looper looper;
    static RuntimeException failure;

    @Implementation
    protected PrintJob print(
        String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      // It throws before anything is recorded, so on failure printed stays null.
      if (failure != null) throw failure;
      printed = attributes;
      looper = Looper.myLooper();
      // No print job is returned, and the success test shows that the call still resolves.
      return null;
    }
  }

  /**
   * The static fields outlive a test, so the two that steer or check the outcome are cleared
   * first.
   */
  @Before
  public void reset() {
    Spooler.printed = null;
    Spooler.failure = null;
  }

  @Test
  public void printAsksThePrintServiceOnTheUiThreadForA4() throws Exception {
    JSONObject answer = Host.call(Host.start(), "NativeDocuments", "print", "{}");

    assertTrue(answer.getBoolean("success"));
    assertEquals(PrintAttributes.MediaSize.ISO_A4, Spooler.printed.getMediaSize());
    // Host.call idles every looper, so this proves that print ran on the main thread and not on
    // the bridge's own thread.
    assertSame(Looper.getMainLooper(), Spooler.looper);
  }

  @Test
  public void printRejectsWithItsMessageWhenThePrintServiceFails() throws Exception {
    Spooler.failure = new IllegalStateException("no print service");

    JSONObject answer = Host.call(Host.start(), "NativeDocuments", "print", "{}");

    assertFalse(answer.getBoolean("success"));
    // The page gets this fixed text, not the exception's "no print service".
    assertEquals("Не удалось открыть печать", answer.getJSONObject("error").getString("message"));
  }
}
