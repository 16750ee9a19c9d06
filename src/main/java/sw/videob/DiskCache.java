package sw.videob;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import sw.videob.util.RangeList;
import sw.videob.util.RangeStore;

/**
 * The range cache of the videos being played (databases/microcast-cache.db and
 * files/microcast-cache): per URL the bytes written at offsets, the ranges held, per source
 * (Bluetooth, mobile, Wi-Fi) and the Tag. Listeners hear of every range
 * written (onRangeReady), every tag set (onUrlReady) and every range dropped (onRangesRemoved). When
 * the cache holds more than getMaxSize() bytes the least recently used other URLs are dropped.
 */
public final class DiskCache extends RangeStore {
	private static final long MAX_SIZE = 102400000L;

	// wall clock time of the last write to any cache
	private static volatile long lastWrite;

	private final BoostService service;
	private final List<CacheListener> listeners = new ArrayList<CacheListener>();
	// URLs in order of use, least recent first
	private final LinkedHashMap<String, Boolean> used = new LinkedHashMap<String, Boolean>(16, 0.75f, true);
	private long lastWriteElapsed = -1;

	public DiskCache(BoostService service, File dbFile, File dir) {
		super(dbFile, dir);
		this.service = service;
		openDatabase();
		for (String url : getUrls()) {
			used.put(url, Boolean.TRUE);
		}
	}

	public static long getMaxSize() {
		return MAX_SIZE;
	}

	/**
	 * The wall clock time of the last write to the cache, 0 before any.
	 */
	public static long getLastWriteTime() {
		return lastWrite;
	}

	/**
	 * Milliseconds since the last write to this cache, -1 before any.
	 */
	public synchronized long getTimeSinceLastWrite() {
		return lastWriteElapsed < 0 ? -1 : SystemClock.elapsedRealtime() - lastWriteElapsed;
	}

	public void addListener(CacheListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * True when the whole of url is cached.
	 */
	public boolean contains(String url) {
		return isComplete(url);
	}

	public void remove(String url) {
		RangeList removed = removeItem(url);
		synchronized (this) {
			used.remove(url);
		}
		notifyRemoved(url, removed);
	}

	/**
	 * Drops cached URLs, least recently used first, until the cache is within its size.
	 */
	public void trimToMaxSize() {
		trim(null);
	}

	public RangeList getBluetoothRanges(String url) {
		return getSourceRanges(url, 0);
	}

	public RangeList getMobileRanges(String url) {
		return getSourceRanges(url, 1);
	}

	public RangeList getWifiRanges(String url) {
		return getSourceRanges(url, 2);
	}

	@Override
	protected void touched(String url) {
		synchronized (this) {
			used.put(url, Boolean.TRUE);
		}
	}

	@Override
	protected void written(String url, long start, long end, int length) {
		synchronized (this) {
			used.put(url, Boolean.TRUE);
			lastWriteElapsed = SystemClock.elapsedRealtime();
		}
		lastWrite = System.currentTimeMillis();
		for (CacheListener listener : listenersCopy()) {
			listener.onRangeReady(url, start, end);
		}
		trim(url);
	}

	@Override
	protected void tagged(String url) {
		synchronized (this) {
			used.put(url, Boolean.TRUE);
		}
		for (CacheListener listener : listenersCopy()) {
			listener.onUrlReady(url);
		}
	}

	private void trim(String keep) {
		while (totalLength() > MAX_SIZE) {
			String victim = null;
			synchronized (this) {
				for (String url : used.keySet()) {
					if (!url.equals(keep)) {
						victim = url;
						break;
					}
				}
			}
			if (victim == null) {
				return;
			}
			remove(victim);
		}
	}

	private void notifyRemoved(String url, RangeList removed) {
		if (removed.rangeCount() == 0) {
			return;
		}
		for (CacheListener listener : listenersCopy()) {
			listener.onRangesRemoved(url, removed);
		}
	}

	private List<CacheListener> listenersCopy() {
		synchronized (listeners) {
			return new ArrayList<CacheListener>(listeners);
		}
	}
}
