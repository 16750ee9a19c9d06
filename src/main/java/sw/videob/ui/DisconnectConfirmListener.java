/*
 * Yes button for the disconnect dialog. It logs an analytics event and starts
 * QuickDisconnectRunnable on a new thread, so the disconnect stays off the click's thread.
 */
package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class DisconnectConfirmListener implements DialogInterface.OnClickListener {
   BrowserActivity activity;

  DisconnectConfirmListener(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Disconnect_Confirm_Yes");
    new Thread(new QuickDisconnectRunnable(this)).start();
  }
}
