/*
 * Cancel button handler for the disable-reporting dialog. It logs an analytics event and cancels
 * the dialog without touching the reporting setting.
 */
package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class DisableReportingCancelListener implements DialogInterface.OnClickListener {
  DisableReportingCancelListener(BrowserActivity activity) {}

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Report_Stats_Disable_Cancel");
    dialog.cancel();
  }
}
