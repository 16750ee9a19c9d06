/*
 * Confirm button handler for the clear-statistics dialog. It logs an analytics event and leaves
 * the actual clearing to the activity's clearStatistics.
 */
package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class ClearStatisticsConfirmListener implements DialogInterface.OnClickListener {

  private BrowserActivity activity;

  ClearStatisticsConfirmListener(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Clear_Statistics_Confirm");
    activity.clearStatistics();
  }
}
