package sw.videob.stats;

import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sw.videob.BoostService;
import sw.videob.util.AppLogger;
import sw.videob.util.BackgroundThread;

/**
 * The statistics collector, which maintains the stored time series of transfer speeds and byte counts.
 * 
 */
public final class StatsCollector {

	// VARIABLES
	private int sequence;

	/**
	 * Set once loadTask has built every series; until then samples queue in pending and rates read
	 * 0.
	 */
	boolean loaded;

	// start times of ranges in transfer, keyed by event id
	private SparseArray<Long> startTimes = new SparseArray<Long>();

	// the owning service
	BoostService service;
	// time series data
	Map<StatsType, RoundRobinStats> series = new ConcurrentHashMap<StatsType, RoundRobinStats>();
	/**
	 * Samples taken before the series are loaded, replayed in order by loadTask.
	 */
	LinkedList<Observation> pending = new LinkedList<Observation>();

	// directory where the stats are kept
	File statsDir;

	Handler handler;

	public StatsCollector(final BoostService service) {

		this.service = service;
		this.statsDir = new File(service.getCacheDir(), "stats");

		if (!this.statsDir.exists()) {
			this.statsDir.mkdirs();
		}

		// Log id 2 is the network debug log that logEvent writes to.
		LogManager.openLog(2, "network-debug.log", true);
		this.handler = new Handler(BackgroundThread.getInstance().getLooper());
		// Series files are read on the background thread, not in the constructor.
		this.handler.post(this.loadTask);

	}

	/**
	 * Returns a new, increasing id per event, used as the startTimes key; the first is 1.
	 */
	private synchronized int logEvent(final String... message) {
		LogManager.queueSpacedLog(2, message);
		return ++this.sequence;
	}

	/**
	 * Only SUM series can be read this way; any other aggregate throws. A zero sample is recorded
	 * first so the series reaches the current time before the window is summed.
	 */
	private long getWindowSum(final StatsType type, final long windowSize, final int windowCount) {
		if (this.loaded) {
			if (type.aggregate == AggregateType.SUM) {
				recordSample(type, 0);
				return this.series.get(type).getWindowSum(type.aggregate, windowSize, windowCount);
			}
			throw new RuntimeException("Invalid statitics");
		}
		return 0;
	}

	private void recordSample(final StatsType type, final long value) {
		if (this.loaded) {
			try {
				this.series.get(type).update(System.currentTimeMillis(), value);
			} catch (final RuntimeException e) {
				AppLogger.logException(getClass(), "Timeskip", e);
			}
		} else {
			synchronized (this.pending) {
				if (this.loaded) {
					recordSample(type, value);
				} else {
					// Each queued sample keeps its own timestamp, so the replay stores it at the
					// time it happened.
					this.pending.add(new Observation(this, type, System.currentTimeMillis(), value));
				}
			}
		}
	}

	/**
	 * Returns the current bluetooth download speed
	 */
	public final double getBluetoothDownloadRate() {
		if (!this.loaded) {
			return 0;
		}

		// The byte sum over three 1000 ms windows, times 8 and divided by 3 seconds, gives bits
		// per second; e.g. 30000 bytes gives 80000.
		return getWindowSum(StatsType.DOWNLOADED_BYTES_FROM_BLUETOOTH_NETWORK, 1000, 3) * 8.0 / 3.0;
	}

	/**
	 * Notifies the statistics manager that an upload of a range started for the specified offset and length
	 * 
	 * @return an id that should be passed to endUploadRange
	 */

	public final int startUploadRange(final long offset, final int length) {
		final int id = logEvent("RANGE_UPLOAD_START", Long.toString(offset), Integer.toString(length));

		synchronized (this.startTimes) {
			// elapsedRealtime is used because it does not jump when the wall clock is changed.
			this.startTimes.put(id, SystemClock.elapsedRealtime());
		}
		return id;
	}

	/**
	 * Notifies the statistics manager that the download of a range started for the specified offset and length.
	 * 
	 * @return an id that should be passed to endDownloadRange
	 */

	public final int startDownloadRange(final long offset, final int length, final int source) {

		// source 0 is bluetooth, 1 is cellular, anything else is wifi
		final String name = source == 0 ? "BT" : source == 1 ? "CELL" : "WIFI";
		final int id = logEvent("RANGE_DOWNLOAD_START", Long.toString(offset), Integer.toString(length), name);

		synchronized (this.startTimes) {
			this.startTimes.put(id, SystemClock.elapsedRealtime());
		}
		return id;
	}

	public final void recordCacheServe(final int length) {
		logEvent("SERVE_CACHE", Integer.toString(length), Boolean.toString(this.service.isOnCellular()));
		// record into which network the served bytes fall
		if (this.service.isOnCellular()) {
			recordSample(StatsType.SERVED_BYTES_FROM_CACHE_WHILE_ON_MOBILE_NETWORK, length);
		} else {
			recordSample(StatsType.SERVED_BYTES_FROM_CACHE_WHILE_ON_WIFI_NETWORK, length);
		}

	}

	/**
	 * Notifies the statistics manager that the specified range was just finished uploading. An upload event is written to the
	 * log file, the updated average upload speed is stored and the bluetooth upload counter is updated.
	 * 
	 * @param id
	 *            the id returned by startUploadRange
	 * @param offset
	 *            the offset of the range
	 * @param len
	 *            the length of the range
	 */

	public final void endUploadRange(final int id, final long offset, final int len) {
		logEvent("RANGE_UPLOAD_END", Long.toString(offset), Integer.toString(len));

		// compute upload speed
		Long startTime = 0L;

		synchronized (this.startTimes) {
			startTime = this.startTimes.get(id);
		}

		final long now = SystemClock.elapsedRealtime();
		// An elapsed time of zero is skipped to avoid dividing by zero.
		if (now - startTime > 0) {
			// Speed in bits per second is len bytes times 8000 over elapsed ms, e.g. 65536 bytes
			// in 500 ms gives 1048576.
			recordSample(StatsType.AVERAGE_BLUETOOTH_UPLOAD_SPEED, (len * 8000L) / (now - startTime));
		}

		recordSample(StatsType.UPLOADED_BYTES_TO_BLUETOOTH_NETWORK, len);

		synchronized (this.startTimes) {
			this.startTimes.remove(id);
		}

	}

	/**
	 * Notifies the statistics manager that the specified range was just finished downloading. A download event is written to
	 * the log file, the updated average download speed is stored and the download counter of the source is updated.
	 * 
	 * @param id
	 *            the id returned by startDownloadRange
	 * @param offset
	 *            the offset of the range
	 * @param len
	 *            the length of the range
	 * @param source
	 *            the source from which the range was downloaded
	 */

	public final void endDownloadRange(final int id, final long offset, final int len, final int source) {
		final String name = source == 0 ? "BT" : source == 1 ? "CELL" : "WIFI";
		logEvent("RANGE_DOWNLOAD_END", Long.toString(offset), Integer.toString(len), name);

		// compute download speed
		Long startTime = 0L;

		synchronized (this.startTimes) {
			startTime = this.startTimes.get(id);
		}
		final long now = SystemClock.elapsedRealtime();
		// A missing start time skips the speed samples, but the byte counters below are still
		// updated.
		if ((startTime != null) && (now - startTime > 0)) {
			// record downloadspeed
			if (source == 0) {
				// update average download speed for bluetooth
				recordSample(StatsType.AVERAGE_BLUETOOTH_DOWNLOAD_SPEED, (len * 8000L) / (now - startTime));
				if (this.service.isOnCellular()) {
					// Boosted speed is the sum of the current bluetooth and mobile rates.
					recordSample(StatsType.AVERAGE_BOOSTED_DOWNLOAD_SPEED_WHILE_ON_MOBILE, (long) (getBluetoothDownloadRate() + getMobileDownloadRate()));
				} else {
					recordSample(StatsType.AVERAGE_BOOSTED_DOWNLOAD_SPEED_WHILE_ON_WIFI, (long) (getBluetoothDownloadRate() + getMobileDownloadRate()));
				}
			} else if (source == 1) {
				// update average download speed for cell
				recordSample(StatsType.AVERAGE_MOBILE_DOWNLOAD_SPEED, (len * 8000L) / (now - startTime));
				// update average dual download speed
				if (this.service.getTransferManager().getMode() == 3) {
					recordSample(StatsType.AVERAGE_DUAL_DOWNLOAD_SPEED, (len * 8000L) / (now - startTime));
				}
				if (this.service.getTransferManager().getMode() == 4) {
					recordSample(StatsType.AVERAGE_SMART_DUAL_DOWNLOAD_SPEED, (len * 8000L) / (now - startTime));
				}
			} else {
				// update average download speed for wifi
				recordSample(StatsType.AVERAGE_WIFI_DOWNLOAD_SPEED, (len * 8000L) / (now - startTime));
				// update average dual download speed
				if (this.service.getTransferManager().getMode() == 3) {
					recordSample(StatsType.AVERAGE_DUAL_DOWNLOAD_SPEED, (len * 8000L) / (now - startTime));
				}
				if (this.service.getTransferManager().getMode() == 4) {
					recordSample(StatsType.AVERAGE_SMART_DUAL_DOWNLOAD_SPEED, (len * 8000L) / (now - startTime));
				}
			}

		}

		if (source == 0) {

			recordSample(StatsType.DOWNLOADED_BYTES_FROM_BLUETOOTH_NETWORK, len);

			if (this.service.isOnCellular()) {
				recordSample(StatsType.DOWNLOADED_BYTES_FROM_BLUETOOTH_NETWORK_WHILE_ON_MOBILE_NETWORK, len);
			}
			if (this.service.getBluetoothManager().getSource() != null && this.service.isOnCellular()) {
				recordSample(StatsType.DOWNLOADED_BYTES_FROM_BLUETOOTH_FOR_VIDEO_IT_JOINS_WHILE_ON_MOBILE_NETWORK, len);
			}

		} else if (source == 1) {
			recordSample(StatsType.DOWNLOADED_BYTES_FROM_MOBILE_NETWORK, len);

		} else {
			recordSample(StatsType.DOWNLOADED_BYTES_FROM_WIFI_NETWORK, len);
		}
		// remove the starttime
		synchronized (this.startTimes) {
			// Start times are removed on every path so the map does not grow with each range.
			this.startTimes.remove(id);
		}

	}

	/**
	 * Gets the average bluetooth upload speed
	 */
	public final double getBluetoothUploadRate() {
		if (!this.loaded) {
			return 0;
		}

		return getWindowSum(StatsType.UPLOADED_BYTES_TO_BLUETOOTH_NETWORK, 1000, 3) * 8.0 / 3.0;
	}

	/**
	 * Get Speed on Mobile and wifi
	 */
	public final double getCellAndWifiRate() {

		return getMobileDownloadRate() + getWifiDownloadRate();
	}

	/**
	 * Gets the average mobile download speed
	 */
	public final double getMobileDownloadRate() {

		if (!this.loaded) {
			return 0;
		}

		return getWindowSum(StatsType.DOWNLOADED_BYTES_FROM_MOBILE_NETWORK, 1000, 3) * 8.0 / 3.0;
	}

	/**
	 * Gets the average Wifi download speed
	 */
	public final double getWifiDownloadRate() {

		if (!this.loaded) {
			AppLogger.error(getClass(), "Return 0 Wifi Rate. Time series not loaded");
			return 0;
		}

		return getWindowSum(StatsType.DOWNLOADED_BYTES_FROM_WIFI_NETWORK, 1000, 3) * 8.0 / 3.0;
	}

	/**
	 * Gets the bytes downloaded from bluetooth while on mobile networks, over the daily archive
	 */
	public final long getBluetoothOnMobileTotal() {
		// Sums 30 one-day windows, the whole daily archive.
		return getWindowSum(StatsType.DOWNLOADED_BYTES_FROM_BLUETOOTH_NETWORK_WHILE_ON_MOBILE_NETWORK, 24 * 3600 * 1000, 30);
	}

	/**
	 * Gets the total amount of mobile downloads, over the daily archive
	 */
	public final long getMobileDownloadTotal() {
		return getWindowSum(StatsType.DOWNLOADED_BYTES_FROM_MOBILE_NETWORK, 24 * 3600 * 1000, 30);
	}

	public final boolean isLoaded() {
		return this.loaded;
	}

	public final long getSharedVideosTotal() {
		return getWindowSum(StatsType.SHARED_VIDEOS, 24 * 3600 * 1000, 30);
	}

	/**
	 * Clearing loaded sends later samples back to pending until the next load, and rates read 0
	 * meanwhile.
	 */
	public final void stop() {
		this.handler.removeCallbacks(this.periodicTask);
		save();
		this.loaded = false;
		LogManager.closeLog(2);

	}

	/**
	 * Removing first keeps a single periodic task scheduled however often start is called.
	 */
	public final void start() {
		this.handler.removeCallbacks(this.periodicTask);
		LogManager.flushPending();
		this.handler.postDelayed(this.periodicTask, 60000);
	}

	private Runnable loadTask = new Runnable() {
		@Override
		public final void run() {

			for (final StatsType type : StatsType.getAll()) {

				RoundRobinStats stats = RoundRobinStats.load(new File(StatsCollector.this.statsDir, type.getFileName()));
				if (stats == null) {
					stats = new RoundRobinStats(type.name());
				}

				// Each series must hold four archives: 3600 one-second samples (one hour), 1440
				// one-minute (one day), 168 hourly (one week) and 30 daily; a missing or
				// differently sized one is added.
				if (stats.getSampleCount(type.getAggregate(), 1000) != 3600) {
					stats.addArchive(type.getAggregate(), 1000, 3600);
				}

				if (stats.getSampleCount(type.getAggregate(), 60000) != 1440) {
					stats.addArchive(type.getAggregate(), 60000, 60 * 24);
				}
				if (stats.getSampleCount(type.getAggregate(), 60 * 60000) != 24 * 7) {
					stats.addArchive(type.getAggregate(), 60 * 60000, 24 * 7);
				}

				// 60 * 60 * 24000 is 86400000 ms, one day.
				if (stats.getSampleCount(type.getAggregate(), 60 * 60 * 24000) != 30) {
					stats.addArchive(type.getAggregate(), 60 * 60 * 24000, 30);
				}

				StatsCollector.this.series.put(type, stats);
			}
			// replay the observations recorded before the series were loaded
			synchronized (StatsCollector.this.pending) {
				// The replay runs before loaded is set, so queued samples enter the series ahead
				// of live ones.
				while (StatsCollector.this.pending.size() > 0) {
					final Observation observation = StatsCollector.this.pending.poll();

					try {
						StatsCollector.this.series.get(observation.type).update(observation.timestamp, observation.value);
					} catch (final RuntimeException e) {
						AppLogger.logException(StatsCollector.this.getClass(), "Timeskip", e);
					}
				}

				StatsCollector.this.loaded = true;
			}

			// Listeners are told only after loaded is true, so rates read then come from the
			// series.
			StatsCollector.this.service.notifyStatsAvailable();

			StatsCollector.this.handler.postDelayed(StatsCollector.this.periodicTask, 60000);

		}
	};

	Runnable periodicTask = new Runnable() {
		@Override
		public final void run() {
			// Saves the series every 60 seconds, so the totals survive a restart.
			save();
			StatsCollector.this.handler.postDelayed(this, 60000);
		}
	};

	/**
	 * Writes every loaded series to its file under statsDir, in the format loadTask reads.
	 */
	final void save() {
		if (!this.loaded) {
			return;
		}
		for (final Map.Entry<StatsType, RoundRobinStats> e : this.series.entrySet()) {
			try {
				e.getValue().save(new File(this.statsDir, e.getKey().getFileName()));
			} catch (final IOException ex) {
				AppLogger.logException(getClass(), "Unable to save statistic " + e.getKey().name(), ex);
			}
		}
	}

	/**
	 * Deletes the stored series and rebuilds them by running loadTask on the calling thread, which
	 * also schedules periodicTask again.
	 */
	public final void reset() {
		this.handler.removeCallbacks(this.periodicTask);

		for (final StatsType type : StatsType.getAll()) {
			new File(this.statsDir, type.getFileName()).delete();
		}

		this.loadTask.run();
		LogManager.clearLog(2);
	}

}
