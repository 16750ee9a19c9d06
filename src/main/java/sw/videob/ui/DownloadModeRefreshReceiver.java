/*
 * Broadcast receiver that ignores the intent's contents and, for any broadcast it receives, makes
 * the activity refresh its download mode.
 */
package sw.videob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DownloadModeRefreshReceiver extends BroadcastReceiver {

  private BrowserActivity activity;

  DownloadModeRefreshReceiver(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    activity.updateDownloadMode();
  }
}
