/*
 * No button for the exit dialog. It logs an analytics event and cancels the dialog, so the
 * activity keeps running.
 */
package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class ExitCancelListener implements DialogInterface.OnClickListener {
  ExitCancelListener(BrowserActivity activity) {}

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Exit_Confirm_No");
    dialog.cancel();
  }
}
