package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class BrowserActivity$14 implements DialogInterface.OnClickListener {
  BrowserActivity$14(BrowserActivity activity) {}

  /**
   * Cancel button: logs the tap and cancels, leaving statistics untouched.
   */
  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Clear_Statistics_Cancel");
    dialog.cancel();
  }
}
