/*
 * Background task with a centered progress dialog that asks the boost service to reset its
 * statistics and reports the outcome as a toast. doInBackground returns the string from
 * clearStatistics. showResult dismisses the dialog if it is still showing, toasts a non-null
 * result and refreshes the activity's stats.
 */
package sw.videob.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import sw.videob.R;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

final class ClearStatisticsTask extends ProgressTask {

  private BrowserActivity activity;

  ClearStatisticsTask(BrowserActivity activity, Context context,
      String msg, int duration) {
    super(context, msg, Gravity.CENTER);
    this.activity = activity;
  }


  /**
   * Clears the statistics on a background thread.
   * 
   * @return Status string describing the completion notification.
   */
  private String clearStatistics() {
    // With no service, or when resetStatistics throws, the result is the
    // error_while_clearing_cache string, the same one ClearCacheTask returns.
    try {
      if (this.activity.getBoostService() != null) {
        this.activity.getBoostService().resetStatistics();
        return this.activity.getString(R.string.statistics_cleared);
      }
    } catch (Exception e) {
      AppLogger.logException(BrowserActivity.class,
          "Error while clearing cache", e);
    }
    return this.activity.getString(R.string.error_while_clearing_cache);
  }


  @Override
  protected final void showResult(String result) {
    if (this.dialog.isShowing()) {
      this.dialog.dismiss();
    }
    if (result != null) {
      Utils.showToast(this.context, result, Toast.LENGTH_SHORT, this.duration);
    }
    this.activity.updateStats();
  }


  @Override
  protected final Object doInBackground(Object... params) {
    return clearStatistics();
  }
}
