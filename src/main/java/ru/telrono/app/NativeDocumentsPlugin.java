/*
 * Exposes a Capacitor plugin method that hands the app's current WebView content to the Android
 * print service as an A4 document.
 */
package ru.telrono.app;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeDocuments")
public class NativeDocumentsPlugin extends Plugin {
  @PluginMethod
  public void print(PluginCall call) {
    // The WebView and print service are used on the UI thread, so the whole job is posted there
    // and the call settles inside the posted task.
    getActivity().runOnUiThread(() -> {
      try {
        PrintManager manager =
            (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter =
            getBridge().getWebView().createPrintDocumentAdapter("PawCare");
        manager.print(
            "PawCare — сводка",
            adapter,
            new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .build()
        );
        // Resolves once the job is handed to the system print flow, not after the user finishes
        // printing.
        call.resolve();
      } catch (Exception exception) {
        call.reject("Не удалось открыть печать", exception);
      }
    });
  }
}
