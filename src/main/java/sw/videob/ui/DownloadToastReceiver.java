/*
 * Shows a short toast across the top of the screen when a download starts or completes, chosen by
 * which extra the broadcast carries.
 */
package sw.videob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import sw.videob.R;
import sw.videob.storage.DownloadManager;
import sw.videob.util.Utils;

final class DownloadToastReceiver extends BroadcastReceiver {

  /**
   * Used both as the toast context and to look up the message strings.
   */
  private BrowserActivity activity;

  DownloadToastReceiver(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Started is checked before complete, so an intent carrying both shows only the started toast;
    // with neither, nothing shows.
    if (intent.hasExtra(DownloadManager.STARTED_ACTION)) {
      // Only the presence of the extra matters and its value is never read, unlike
      // BoostIntentReceiver, which needs a non-null string extra.
      Utils.showToast(activity, activity.getText(R.string.videobee_download_started).toString(),
          Toast.LENGTH_SHORT, Gravity.TOP | Gravity.FILL_HORIZONTAL);
    } else if (intent.hasExtra(DownloadManager.COMPLETE_ACTION)) {
      Utils.showToast(activity,
          activity.getText(R.string.videobee_download_complete).toString(), Toast.LENGTH_SHORT,
          Gravity.TOP | Gravity.FILL_HORIZONTAL);
    }
  }
}
