/*
 * Cancel button handler for the clear-statistics dialog. It logs an analytics event and cancels
 * the dialog, leaving the statistics untouched.
 */
package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class ClearStatisticsCancelListener implements DialogInterface.OnClickListener {
  ClearStatisticsCancelListener(BrowserActivity activity) {}

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Clear_Statistics_Cancel");
    dialog.cancel();
  }
}
