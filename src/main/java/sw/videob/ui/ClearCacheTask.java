/*
 * Background task with a centered progress dialog that asks the boost service to clear its cache
 * and reports the outcome as a toast. doInBackground returns the status string from clearCache.
 * showResult dismisses the dialog if it is still showing, toasts a non-null result and refreshes
 * the activity's buttons.
 */
package sw.videob.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import sw.videob.R;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

final class ClearCacheTask extends ProgressTask {

  private BrowserActivity activity;

  ClearCacheTask(BrowserActivity activity, Context context,
      String msg, int duration) {
    super(context, msg, Gravity.CENTER);
    this.activity = activity;
  }


  /**
   * Clears the cache on a background thread.
   * 
   * @return Status string describing the completion notification.
   */
  private String clearCache() {
    // With no service, or when clearCache throws, control falls through to the error string, so
    // the result is always one of two resource strings.
    try {
      if (this.activity.getBoostService() != null) {
        this.activity.getBoostService().clearCache();
        return this.activity.getString(R.string.cache_cleared);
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
    this.activity.updateButtons();
  }


  @Override
  protected final Object doInBackground(Object... params) {
    return clearCache();
  }
}
