/*
 * Dialog button handler that only dismisses the dialog, without writing the signed-up flag.
 */
package sw.videob.ui;

import android.content.DialogInterface;

final class NetupDismissListener implements DialogInterface.OnClickListener {
  NetupDismissListener(BrowserActivity activity) {}


  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    dialog.dismiss();
  }
}
