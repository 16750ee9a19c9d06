package sw.videob;

import android.os.RemoteException;

import sw.videob.util.AppLogger;

/**
 * The storage thresholds the browser checks, and the reset of the usage statistics the service
 * keeps.
 */
public final class CacheStatistics {
	/**
	 * Below this much free internal storage the browser closes and downloads are cancelled.
	 */
	public static long criticalStorageBytes = 20L * 1024 * 1024;
	/**
	 * Below this much free internal storage the browser warns.
	 */
	public static long lowStorageBytes = 100L * 1024 * 1024;

	private CacheStatistics() {
	}

	/**
	 * Clears the statistics in the service (StatsCollector.reset) through the bound service. Does
	 * nothing when the service is not bound.
	 */
	public static void resetStatistics(RemoteBoostService service) {
		if (service == null) {
			return;
		}
		try {
			service.resetStatistics();
		} catch (RemoteException e) {
			AppLogger.error(CacheStatistics.class, "Error while resetting statistics: " + e.getMessage());
		}
	}
}
