/*
 * Polls once a second while the downloader runs. Each poll compares the video's average bitrate,
 * taken from file size and duration, with the mean of the recorded speed samples. When the
 * measured rate is below the video rate, the poll starts the secondary threads and the loop exits.
 */
package sw.videob.data;

import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

final class SmartDualMonitor implements Runnable {
  private MicroDownloader downloader;

  SmartDualMonitor(MicroDownloader downloader_) {
    downloader = downloader_;
  }

  @Override
  public final void run() {
    // The loop also ends after it starts the secondary threads, so one run starts them at most
    // once.
    while (!downloader.stopped && !Thread.currentThread().isInterrupted()) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        AppLogger.error(MicroDownloader.class, "Interrupted while sleeping between Smart Dual monitoring attempts");
        break;
      }

      long videoLength = downloader.getFileSize();

      // Each skip condition moves on to the next one-second poll instead of exiting, so monitoring
      // waits until the reader, duration and length are all known.
      if (downloader.reader == null) {
        AppLogger.error(MicroDownloader.class,
                        "Skip attempt: mSecondaryFetcher = null: " + (downloader.reader == null));
        continue;
      } else if (MicroDownloader.videoDurationMillis <= 0) {
        AppLogger.error(MicroDownloader.class, "Skip attempt: videoDuration = " + MicroDownloader.videoDurationMillis);
        continue;
      } else if (videoLength <= 0) {
        AppLogger.error(MicroDownloader.class, "Skip attempt: videoLength = " + videoLength);
        continue;
      }

      // The length is in bits (<<3). With the duration in milliseconds, e.g. 10,000,000 bytes over
      // 100,000, this gives 800,000 bits/s.
      double videoRate = ((videoLength << 3) * 1000.0) / MicroDownloader.videoDurationMillis;
      double bufferRate;
      // The samples are read under speedLock. A continue from inside the block leaves it, and the
      // lock with it, before the next sleep.
      synchronized (MicroDownloader.speedLock) {
        if (MicroDownloader.speedSamples.size() == 0) continue;

        double totalRate = 0;
        for (double r : MicroDownloader.speedSamples) {
          totalRate += r;
        }
        // For example, samples of 400,000 and 600,000 average to 500,000, which is below 800,000
        // and triggers the secondary threads.
        bufferRate = totalRate / MicroDownloader.speedSamples.size();
      }

      AppLogger.error(MicroDownloader.class, "Smart Dual rate: Video = " + Utils.formatBitrate(videoRate) + ", Wifi = " + Utils.formatBitrate(bufferRate));

      if (bufferRate < videoRate) {
        AppLogger.error(MicroDownloader.class, "Wifi rate, " + Utils.formatBitrate(bufferRate) + ", falls below video rate, " + Utils.formatBitrate(videoRate));
        AppLogger.error(MicroDownloader.class, "Starting secondary threads");
        downloader.startSecondaryThreads();
        break;
      }
    }
  }
}
