/*
 * Reads the active download's stored bytes and total size from the boost service, turns them into
 * a fraction from 0.0 to 1.0, and posts it to the activity handler for display.
 */
package sw.videob.ui;

import sw.videob.util.AppLogger;

final class CacheProgressUpdater implements Runnable {
 final BrowserActivity activity;

  CacheProgressUpdater(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
      // Any exception, including one from a null service, is only logged and nothing is posted, so
      // the bar keeps its last value.
      try {
        long currentDownload = activity.getBoostService().getActiveDownloadStoredBytes();
        long totalSize = activity.getBoostService().getTotalSize();
        // Fraction downloaded, e.g. 30 of 120 gives 0.25; more than the total gives 1.0; zero
        // total with nothing done stays 0.0.
        double progress = 0.0;
        if (totalSize > 0 && currentDownload <= totalSize) {
          progress = (double) currentDownload / totalSize;
        } else if (currentDownload > totalSize) {
          progress = 1.0;
        }
        activity.handler.post(new CacheProgressSetter(this, progress));
      } catch (Exception e) {
        AppLogger.logException(BrowserActivity.class, 
            "Error while communicating with microcast", e);
      }
  }
}
