/*
 * Cancel button for the nickname dialog. It logs an analytics event and cancels the dialog,
 * leaving the nickname unchanged.
 */
package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class NicknameCancelListener implements DialogInterface.OnClickListener {

   NicknameCancelListener(BrowserActivity activity) {
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Update_Nickname_Cancel");
    dialog.cancel();
  }
}
