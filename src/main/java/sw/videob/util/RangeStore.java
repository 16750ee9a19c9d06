package sw.videob.util;

import android.content.ContentValues;
import android.database.DatabaseErrorHandler;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What sw.videob.DiskCache and sw.videob.Storage share: per URL, the bytes written at offsets
 * (one file per URL under dir), the ranges held, the ranges held per source (0 bluetooth, 1
 * mobile, 2 Wi-Fi) and the Tag (size and content type). Ranges and tags are kept in an SQLite
 * database, so a new instance on the same files finds them again. Listeners are told by the
 * subclasses, outside this object's lock.
 */
public abstract class RangeStore {
	protected final File dbFile;
	protected final File dir;
	protected SQLiteDatabase db;

	private final Map<String, RangeList> ranges = new HashMap<String, RangeList>();
	private final Map<String, Map<Integer, RangeList>> sourceRanges = new HashMap<String, Map<Integer, RangeList>>();
	private final Map<String, Tag> tags = new HashMap<String, Tag>();

	protected RangeStore(File dbFile, File dir) {
		this.dbFile = dbFile;
		this.dir = dir;
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dbFile.getParentFile().exists()) {
			dbFile.getParentFile().mkdirs();
		}
	}

	/**
	 * Opens (creating when missing) the database and loads every URL's ranges and tag.
	 */
	protected final synchronized void openDatabase() {
		db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY,
				new DatabaseErrorHandler() {
					@Override
					public void onCorruption(SQLiteDatabase corrupt) {
						AppLogger.error(RangeStore.this.getClass(), "Database corrupted: " + dbFile);
						corrupted();
					}
				});
		// A rollback journal keeps the main file complete after each statement, so it can be
		// copied as a backup.
		db.disableWriteAheadLogging();
		db.execSQL("CREATE TABLE IF NOT EXISTS items (url TEXT PRIMARY KEY, size INTEGER, type TEXT, ranges BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS source_ranges (url TEXT, source INTEGER, ranges BLOB, PRIMARY KEY (url, source))");
		ranges.clear();
		sourceRanges.clear();
		tags.clear();
		Cursor c = db.rawQuery("SELECT url, size, type, ranges FROM items", null);
		try {
			while (c.moveToNext()) {
				String url = c.getString(0);
				if (!c.isNull(1) || !c.isNull(2)) {
					tags.put(url, new Tag(c.isNull(1) ? -1 : c.getLong(1), c.getString(2)));
				}
				if (!c.isNull(3)) {
					ranges.put(url, decode(c.getBlob(3)));
				}
			}
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT url, source, ranges FROM source_ranges", null);
		try {
			while (c.moveToNext()) {
				sourceMap(c.getString(0)).put(c.getInt(1), decode(c.getBlob(2)));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Copies up to length bytes stored from offset into buffer and returns how many: the bytes
	 * held without a gap from offset, 0 when offset is not held.
	 */
	public final int read(String url, long offset, int length, byte[] buffer, int bufferOffset) {
		int count;
		synchronized (this) {
			RangeList list = ranges.get(url);
			if (list == null || length <= 0) {
				return 0;
			}
			Map.Entry<Long, Long> range = list.ranges.floorEntry(offset);
			if (range == null || range.getValue() < offset) {
				return 0;
			}
			count = (int) Math.min(length, range.getValue() - offset + 1);
			try {
				RandomAccessFile file = new RandomAccessFile(fileFor(url), "r");
				try {
					file.seek(offset);
					file.readFully(buffer, bufferOffset, count);
				} finally {
					file.close();
				}
			} catch (IOException e) {
				AppLogger.logException(getClass(), "Unable to read " + url, e);
				return 0;
			}
		}
		touched(url);
		return count;
	}

	/**
	 * Writes length bytes of data at offset and marks the range held; source is the network they
	 * came from (0 bluetooth, 1 mobile, 2 Wi-Fi, -1 none).
	 */
	public final void write(String url, long offset, int length, byte[] data, int dataOffset, int source) {
		if (length <= 0) {
			return;
		}
		long end = offset + length - 1;
		synchronized (this) {
			try {
				RandomAccessFile file = new RandomAccessFile(fileFor(url), "rw");
				try {
					file.seek(offset);
					file.write(data, dataOffset, length);
				} finally {
					file.close();
				}
			} catch (IOException e) {
				AppLogger.logException(getClass(), "Unable to write " + url, e);
				return;
			}
			RangeList list = ranges.get(url);
			if (list == null) {
				list = new RangeList();
				ranges.put(url, list);
			}
			list.add(offset, end);
			saveItem(url);
			if (source >= 0) {
				RangeList perSource = sourceMap(url).get(source);
				if (perSource == null) {
					perSource = new RangeList();
					sourceMap(url).put(source, perSource);
				}
				perSource.add(offset, end);
				ContentValues values = new ContentValues();
				values.put("url", url);
				values.put("source", source);
				values.put("ranges", encode(perSource));
				db.insertWithOnConflict("source_ranges", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
		written(url, offset, end, length);
	}

	/**
	 * The same as write.
	 */
	public final void store(String url, long offset, int length, byte[] data, int dataOffset, int source) {
		write(url, offset, length, data, dataOffset, source);
	}

	/**
	 * A copy of the ranges held for url, empty when none.
	 */
	public final synchronized RangeList getRanges(String url) {
		return copy(ranges.get(url));
	}

	protected final synchronized RangeList getSourceRanges(String url, int source) {
		Map<Integer, RangeList> map = sourceRanges.get(url);
		return copy(map == null ? null : map.get(source));
	}

	public final synchronized Tag getTag(String url) {
		return tags.get(url);
	}

	public final Tag findTag(String url) {
		return getTag(url);
	}

	public final Tag getMetadata(String url) {
		return getTag(url);
	}

	public final void putTag(String url, Tag tag) {
		synchronized (this) {
			tags.put(url, tag);
			saveItem(url);
		}
		tagged(url);
	}

	public final void putMetadata(String url, Tag tag) {
		putTag(url, tag);
	}

	/**
	 * True when the size is known and every byte from 0 to size - 1 is held.
	 */
	public final synchronized boolean isComplete(String url) {
		Tag tag = tags.get(url);
		RangeList list = ranges.get(url);
		if (tag == null || tag.getSize() < 0 || list == null) {
			return false;
		}
		if (tag.getSize() == 0) {
			return true;
		}
		return list.containsRange(0, tag.getSize() - 1);
	}

	/**
	 * The file holding url's bytes, or null when nothing was written.
	 */
	public final File getFile(String url) {
		File file = fileFor(url);
		return file.exists() ? file : null;
	}

	public synchronized void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Removes url's bytes, ranges and tag, and returns the ranges it held.
	 */
	protected final synchronized RangeList removeItem(String url) {
		RangeList removed = copy(ranges.remove(url));
		sourceRanges.remove(url);
		tags.remove(url);
		fileFor(url).delete();
		db.delete("items", "url = ?", new String[] { url });
		db.delete("source_ranges", "url = ?", new String[] { url });
		return removed;
	}

	protected final synchronized List<String> getUrls() {
		List<String> urls = new ArrayList<String>(ranges.keySet());
		for (String url : tags.keySet()) {
			if (!ranges.containsKey(url)) {
				urls.add(url);
			}
		}
		return urls;
	}

	protected final synchronized long totalLength() {
		long total = 0;
		for (RangeList list : ranges.values()) {
			total += list.totalLength();
		}
		return total;
	}

	/**
	 * Called when SQLite finds the database damaged; the database is opened again afterwards.
	 * Deletes the file, so an empty database is made.
	 */
	protected void corrupted() {
		dbFile.delete();
	}

	/** Called after a read of url, outside the lock. */
	protected void touched(String url) {
	}

	/** Called after bytes start..end (inclusive) of url were written, outside the lock. */
	protected abstract void written(String url, long start, long end, int length);

	/** Called after url's tag was set, outside the lock. */
	protected abstract void tagged(String url);

	protected final File fileFor(String url) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return new File(dir, sb.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void saveItem(String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		Tag tag = tags.get(url);
		if (tag != null) {
			values.put("size", tag.getSize());
			values.put("type", tag.getContentType());
		} else {
			values.putNull("size");
			values.putNull("type");
		}
		RangeList list = ranges.get(url);
		if (list != null) {
			values.put("ranges", encode(list));
		} else {
			values.putNull("ranges");
		}
		db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private Map<Integer, RangeList> sourceMap(String url) {
		Map<Integer, RangeList> map = sourceRanges.get(url);
		if (map == null) {
			map = new HashMap<Integer, RangeList>();
			sourceRanges.put(url, map);
		}
		return map;
	}

	private static RangeList copy(RangeList list) {
		RangeList result = new RangeList();
		if (list != null) {
			result.addAll(list);
		}
		return result;
	}

	private static byte[] encode(RangeList list) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			list.write(out);
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static RangeList decode(byte[] blob) {
		try {
			return RangeList.read(new DataInputStream(new ByteArrayInputStream(blob)));
		} catch (IOException e) {
			AppLogger.logException(RangeStore.class, "Unreadable ranges", e);
			return new RangeList();
		}
	}
}
