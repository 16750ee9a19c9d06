package sw.videob.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sw.videob.util.AppLogger;
import sw.videob.util.Storage;

/**
 * Keeps video bookmarks in video_bookmarks.db under the app's database directory, plus a
 * video_bookmarks_backup.db copy that replaces it when an operation throws SQLiteException. Every
 * method is static synchronized, so they all share one class lock.
 */
public class BookmarkStore {

	/**
	 * Removes rows with the same global_uri or browse_uri, then inserts. Needs db open read-write.
	 * Returns the _id of the inserted row.
	 */
	private static synchronized long insertBookmark(Context context, SQLiteDatabase db,
			String title, String browse_uri, String global_uri,
			String thumb_path, String file_path, String filesize,
			String fileduration, String addedTimestamp) {
		// Make sure we don't have duplicated bookmarks
		removeDuplicatesByGlobalUri(context, db, global_uri);
		// Both removals run before the insert, so the new row is never removed by them. The class
		// lock is reentrant, so the nested removeBookmark calls do not block here.
		removeDuplicatesByBrowseUri(context, db, browse_uri);

		// One more than the highest _id so far; AUTOINCREMENT may give the row a higher one, so the
		// insert's own row id is what is returned
		long id = 0;

		SQLiteStatement statement = db
				.compileStatement("SELECT _id FROM video_bookmarks ORDER BY _id DESC LIMIT 1");
		try {
			// Throws SQLiteDoneException when the table has no rows; id then stays 0 and becomes 1
			// below.
			id = statement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
		}
		// For example, a highest _id of 41 gives 42.
		id++;
		statement = db.compileStatement("INSERT INTO video_bookmarks "
				+ "(title,browse_uri,global_uri,thumb_path,file_path,file_size, file_duration, added_timestamp) VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?)");
		// bindString rejects null, so every argument must be non-null; size and duration are
		// stored as text.
		statement.bindString(1, title);
		statement.bindString(2, browse_uri);
		statement.bindString(3, global_uri);
		statement.bindString(4, thumb_path);
		statement.bindString(5, file_path);
		statement.bindString(6, filesize);
		statement.bindString(7, fileduration);
		statement.bindString(8, addedTimestamp);
		id = statement.executeInsert();
		return id;
	}
	
	/**
	 * Creates the file and its table when missing, so even a read-only open works on first use.
	 */
	private synchronized static SQLiteDatabase openDatabase(File file, boolean read) {
		if (!file.exists()) {
			createDatabase(file);
		}
		return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
				read ? SQLiteDatabase.OPEN_READONLY
						: SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Returns bookmarks with the highest _id first. On SQLiteException it returns the rows read
	 * before the failure, possibly none, after replacing the file from the backup.
	 */
	public synchronized static List<VideoBookmark> getBookmarks(Context context) {
		List<VideoBookmark> bookmarks = new ArrayList<VideoBookmark>();

		File file = context.getDatabasePath("video_bookmarks" + ".db");
		SQLiteDatabase db = null;
		try {
			db = openDatabase(file, true);
			Cursor cursor = db.query(true, "video_bookmarks", new String[] {
					"_id", "title", "browse_uri", "global_uri", "thumb_path",
					"file_path", "file_size", "file_duration", "added_timestamp" }, null, null, null,
					null, "_id DESC", null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					VideoBookmark bookmark = new VideoBookmark(
							cursor.getLong(0), cursor.getString(1),
							cursor.getString(2), cursor.getString(3),
							cursor.getString(4), cursor.getString(5),
							cursor.getString(6), cursor.getString(7), cursor.getString(8));
					bookmarks.add(bookmark);
					cursor.moveToNext();
				}
				cursor.close();
			}
			// The backup is taken only after the query succeeded, so it never holds a file that fails.
			backupDatabase(context);
		} catch (SQLiteException e) {
			AppLogger.error(BookmarkStore.class, "Error while getting video bookmarks" + e.toString());
			// If database is corrupted, we clear it and restore everything from the
			// backup database
			if (null != db) {
				db.close();
				// Cleared so the finally block does not close it a second time.
				db = null;
			}
			// Deleted first, so if the restore also fails no file is left and the next
			// openDatabase creates an empty one.
			file.delete();
			restoreDatabase(context);
		} finally {
			if (null != db) {
				db.close();
			}
		}
		return bookmarks;
	}

	/**
	 * Returns the new bookmark, or null when the database threw.
	 */
	public synchronized static VideoBookmark addBookmark(Context context,
			String title, String browse_uri, String global_uri,
			String thumb_path, String file_path, String filesize,
			String fileduration, String addedTimestamp) {
		VideoBookmark bookmark = null;
		File file = context.getDatabasePath("video_bookmarks" + ".db");
		SQLiteDatabase db = null;
		try {
			db = openDatabase(file, false);
			long id = insertBookmark(context, db, title, browse_uri, global_uri,
					thumb_path, file_path, filesize, fileduration, addedTimestamp);
			// Taken after the insert succeeded, so a restore after a later failure brings back
			// these rows.
			backupDatabase(context);
			bookmark = new VideoBookmark(id, title, browse_uri, global_uri,
					thumb_path, file_path, filesize, fileduration, addedTimestamp);
		} catch (SQLiteException e) {
			AppLogger.error(BookmarkStore.class, "Error while adding video bookmark" + e.toString());
			// If database is corrupted, we clear it and restore everything from the
			// backup database
			if (null != db) {
				db.close();
				db = null;
			}
			file.delete();
			restoreDatabase(context);
		} finally {
			if (null != db) {
				db.close();
			}
		}
		return bookmark;
	}

	public synchronized static void removeBookmark(Context context, long id) {
		File file = context.getDatabasePath("video_bookmarks" + ".db");
		SQLiteDatabase db = null;
		try {
			db = openDatabase(file, false);
			String sql = "DELETE FROM video_bookmarks WHERE _id = ?";
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindLong(1, id);
			statement.execute();
			backupDatabase(context);
		} catch (SQLiteException e) {
			AppLogger.error(BookmarkStore.class, "Error while removing video bookmark" + e.toString());
			// If database is corrupted, we clear it and restore everything from the
			// backup database
			if (null != db) {
				db.close();
				db = null;
			}
			file.delete();
			restoreDatabase(context);
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}
	
	/**
	 * Deletes every row whose global_uri equals uri, one removeBookmark call per row.
	 */
	private synchronized static void removeDuplicatesByGlobalUri(Context context, SQLiteDatabase db, String uri) {
		Cursor cursor = db.query("video_bookmarks", new String[] { "_id" },
				"global_uri= ?", new String[] { uri }, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(0);
				AppLogger.error(BookmarkStore.class, "Remove a duplicated bookmark: " + id + " for uri= " + uri);
				removeBookmark(context, id);
				cursor.moveToNext();
			}
		}
	}

	private synchronized static void removeDuplicatesByBrowseUri(Context context, SQLiteDatabase db, String uri) {
		Cursor cursor = db.query("video_bookmarks", new String[] { "_id" },
				"browse_uri= ?", new String[] { uri }, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(0);
				AppLogger.error(BookmarkStore.class, "Remove a duplicated bookmark: " + id + " for uri= " + uri);
				removeBookmark(context, id);
				cursor.moveToNext();
			}
		}
	}

	/**
	 * Create a database and a table
	 * @param file database file
	 */
	private synchronized static void createDatabase(File file) {
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// Clears any leftover file so the table is created in a fresh database.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase
				.openOrCreateDatabase(file.getAbsolutePath(), null);
		// Columns other than _id have no declared type, so each keeps the type of the bound value,
		// here text.
		db.execSQL("CREATE TABLE video_bookmarks"
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title, browse_uri, global_uri, thumb_path, file_path, file_size, file_duration, added_timestamp)");
		db.close();
	}
	
	/**
	 * Overwrites the backup with the current file on every call.
	 */
	private synchronized static void backupDatabase(Context context) {
		File source = context.getDatabasePath("video_bookmarks" + ".db");
		File dest = context.getDatabasePath("video_bookmarks" + "_backup.db");
		try {
			Storage.copyFile(source, dest);
		} catch (IOException e) {
			// Backup failed. Delete the backup database so that a later restore
			// clears the corrupted bookmarks instead of restoring them
			AppLogger.error(BookmarkStore.class, "Failed to make a backup copy of the video bookmark database");
			dest.delete();
		}
	}
	
	private synchronized static void restoreDatabase(Context context) {
		File source = context.getDatabasePath("video_bookmarks" + "_backup.db");
		File dest = context.getDatabasePath("video_bookmarks" + ".db");
		try {
			Storage.copyFile(source, dest);
			AppLogger.error(BookmarkStore.class, "Restored from videobookmark backup database successfully");
		} catch (IOException e) {
			AppLogger.error(BookmarkStore.class, "Error restoring from videobookmark backup database");
			// Restoring failed; clear everything so no corrupted database is left behind
			dest.delete();
		}
	}
	
}
