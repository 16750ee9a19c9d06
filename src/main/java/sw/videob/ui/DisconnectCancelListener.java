/*
 * No button for the disconnect dialog. It logs an analytics event and cancels the dialog, leaving
 * the connection as it is.
 */
package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class DisconnectCancelListener implements DialogInterface.OnClickListener {

   DisconnectCancelListener(BrowserActivity activity) {
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Disconnect_Confirm_No");
    dialog.cancel();
  }
}
