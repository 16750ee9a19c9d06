package sw.videob;

import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sw.videob.util.AppLogger;
import sw.videob.util.RangeList;
import sw.videob.util.RangeStore;
import sw.videob.util.Tag;

/**
 * The store of saved videos (databases/microcast-storage.db, files/microcast-storage): per URL
 * the bytes written at offsets, the ranges held and the Tag. Like storage/BookmarkStore it keeps a
 * backup copy of its database, which replaces the database when that cannot be opened.
 * UrlListeners hear of every write to a URL (the download progress of DownloadManager).
 */
public final class Storage extends RangeStore {
	private final BoostService service;
	private final File backupFile;
	private final List<UrlListener> listeners = new ArrayList<UrlListener>();
	private final long openedAt = SystemClock.elapsedRealtime();
	private long bytesWritten;

	public Storage(BoostService service, File dbFile, File backupFile, File dir) {
		super(dbFile, dir);
		this.service = service;
		this.backupFile = backupFile;
		try {
			openDatabase();
		} catch (SQLiteException e) {
			AppLogger.error(Storage.class, "Storage database unreadable, restoring the backup: " + e);
			super.close();
			corrupted();
			try {
				openDatabase();
			} catch (SQLiteException e2) {
				AppLogger.error(Storage.class, "Storage backup unreadable too, starting empty: " + e2);
				super.close();
				dbFile.delete();
				openDatabase();
			}
		}
	}

	/**
	 * Free bytes of internal storage, where saved videos go.
	 */
	public static long getAvailableBytes() {
		return sw.videob.util.Storage.getInternalAvailableBytes();
	}

	public void setTag(String url, Tag tag) {
		putTag(url, tag);
	}

	public void addListener(UrlListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(UrlListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Removes the saved video: its bytes, ranges and tag.
	 */
	public void delete(String url) {
		removeItem(url);
		backup();
	}

	/**
	 * Removes a saved video (the remove button of My Videos).
	 */
	public void removeVideo(String url) {
		delete(url);
	}

	/**
	 * Brings the backup database up to date.
	 */
	public void flush() {
		backup();
	}

	/**
	 * Milliseconds since the store was opened.
	 */
	public long getElapsed() {
		return SystemClock.elapsedRealtime() - openedAt;
	}

	/**
	 * Bytes written per second since the store was opened.
	 */
	public synchronized long getDataRate() {
		long elapsed = getElapsed();
		return elapsed <= 0 ? 0 : bytesWritten * 1000 / elapsed;
	}

	@Override
	public synchronized void close() {
		if (db != null) {
			backup();
		}
		super.close();
	}

	@Override
	protected void written(String url, long start, long end, int length) {
		synchronized (this) {
			bytesWritten += length;
		}
		List<UrlListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<UrlListener>(listeners);
		}
		for (UrlListener listener : copy) {
			listener.onUrlWritten(url);
		}
	}

	/**
	 * Puts the backup copy in place of the damaged database.
	 */
	@Override
	protected void corrupted() {
		dbFile.delete();
		try {
			sw.videob.util.Storage.copyFile(backupFile, dbFile);
			AppLogger.error(Storage.class, "Restored the storage database from its backup");
		} catch (IOException e) {
			AppLogger.error(Storage.class, "Error restoring the storage backup database");
			dbFile.delete();
		}
	}

	@Override
	protected void tagged(String url) {
		backup();
	}

	private synchronized void backup() {
		if (db == null) {
			return;
		}
		try {
			sw.videob.util.Storage.copyFile(dbFile, backupFile);
		} catch (IOException e) {
			AppLogger.error(Storage.class, "Failed to make a backup copy of the storage database");
			backupFile.delete();
		}
	}
}
