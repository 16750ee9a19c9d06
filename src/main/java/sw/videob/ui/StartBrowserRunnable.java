/*
 * Opens a new BrowserActivity from the given one, then logs the start through AppLogger.error.
 */
package sw.videob.ui;

import android.content.Intent;

import sw.videob.util.AppLogger;

final class StartBrowserRunnable implements Runnable {

  private BrowserActivity activity;

  StartBrowserRunnable(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    Intent intent = new Intent(activity, BrowserActivity.class);
    activity.startActivity(intent);
    AppLogger.error(BrowserActivity.class, "Started a new browser");
  }
}
