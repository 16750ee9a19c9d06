package sw.videob.ui.videoplayer;

import sw.videob.util.AppLogger;

/**
 * Thread to loads the cache information (ranges) from MicroCast.
 */
final class CacheLoaderThread extends Thread {

	/**
	 * The parent's progress.
	 */
	private CacheDrawable drawable;

	/**
	 * Constructs the cache loader thread.
	 *
	 * @param progressDrawable
	 *            The parent's progress.
	 */
	CacheLoaderThread(final CacheDrawable progressDrawable) {
		drawable = progressDrawable;
	}

	/**
	 * Waits for a notification, then reloads the cached ranges until
	 * interrupted.
	 */
	@Override
	public final void run() {
		// An interrupt during wait leaves the loop through the outer catch and ends the thread.
		try {
			while (!isInterrupted()) {
				synchronized (this) {
					// Each pass blocks until CacheDrawable.draw notifies this thread.
					wait();
				}
				try {
					drawable.storageRanges = drawable.microCast
							.getStoredRanges(drawable.videoUri);
					drawable.cellularRanges = drawable.microCast
							.getMobileRanges(drawable.videoUri);
					drawable.wifiRanges = drawable.microCast
							.getWifiRanges(drawable.videoUri);
					drawable.bluetoothRanges = drawable.microCast
							.getBluetoothRanges(drawable.videoUri);
					drawable.totalDuration = drawable.microCast
							.getVideoLength(drawable.videoUri);
				} catch (Exception e) {
					AppLogger
							.error(CacheDrawable.class,
									"Drawing cache error: Error while getting the ranges cache: "
											+ e.getMessage());
					// On any failure all ranges are reset to null and the duration to -1.
					// updateStats then skips the bars until a later fetch succeeds.
					drawable.storageRanges = null;
					drawable.cellularRanges = null;
					drawable.wifiRanges = null;
					drawable.bluetoothRanges = null;
					drawable.totalDuration = -1;
				}
				// Set even after a failure, so the next draw still refreshes the stats text.
				drawable.needsRefresh = true;
			}
		} catch (InterruptedException e) {
		}
	}
}
