/*
 * Confirm button handler for the disable-reporting dialog. It logs an analytics event and passes
 * the dialog's checkbox to the activity's toggleReporting, which makes the actual change.
 */
package sw.videob.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import sw.videob.stats.Analytics;

final class DisableReportingConfirmListener implements DialogInterface.OnClickListener {

  private final CheckBox checkBox;

  private BrowserActivity activity;

  DisableReportingConfirmListener(BrowserActivity activity, CheckBox checkBox) {
    this.activity = activity;
    this.checkBox = checkBox;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Report_Stats_Disable_Confirm");
    activity.toggleReporting(checkBox);
  }
}
