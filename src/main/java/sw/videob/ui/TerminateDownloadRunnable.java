/*
 * Starts the boost service's next download from the receiver's activity; any exception, a null
 * service included, is logged with its message and dropped.
 */
package sw.videob.ui;

import sw.videob.util.AppLogger;

// Runs once a download-terminated broadcast has been received.
final class TerminateDownloadRunnable implements Runnable {
  private BoostIntentReceiver outer;

  TerminateDownloadRunnable(BoostIntentReceiver outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    try {
      outer.activity.getBoostService().startNextDownload();
    } catch (Exception e) {
      AppLogger.error(MyVideosActivity.class,
          "Error communicating with microcast" + e.getMessage());
    }
  }
}
