package sw.videob.stats;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

import sw.videob.util.AppLogger;
import sw.videob.util.BackgroundThread;

public class LogManager {

	private static File cacheDir;
	// logfiles
	static LinkedList<LogRequest> pending = new LinkedList<LogRequest>();
	static SparseArray<LogFile> openLogs = new SparseArray<LogFile>();
	static Handler handler;

	/**
	 * Removing queued posts first lets one run drain every entry queued so far.
	 */
	private static Runnable flushTask = new Runnable() {

		private HashSet<LogFile> dirty = new HashSet<LogFile>();

		public synchronized void run() {
			// make sure any postDelayed calls are removed
			handler.removeCallbacks(this);
			synchronized (pending) {
				while (pending.size() > 0) {
					final LogRequest entry = pending.remove(0);
					final LogFile open = openLogs.get(entry.logId);
					// Entries for ids with no open log are dropped.
					if (open != null) {
						open.write(entry.args);
						this.dirty.add(open);
					}
				}
			}

			for (final LogFile file : this.dirty) {
				file.flush();
			}

			this.dirty.clear();

		}
	};

	public static String readFile(final String filename) {
		return readFiles(filename);
	}

	/**
	 * Reads all files specified in the filenames array, and places all lines in to one string, sorted by the first column, so
	 * that the contents of all files are combined in one timeline
	 */
	public static String readFiles(final String... filenames) {
		// combine all entries in a timeline, and just sort it by the first column
		final TreeSet<String> lines = new TreeSet<String>();
		// The set sorts whole lines and keeps duplicates once; each line starts with a padded
		// timestamp, so string order follows time.
		for (int i = 0; i < filenames.length; i++) {
			try {
				final BufferedReader reader = new BufferedReader(new FileReader(new File(cacheDir, filenames[i])));
				while (true) {
					final String line = reader.readLine();
					if (line == null) {
						break;
					}
					lines.add(line);
				}

				try {
					reader.close();
				} catch (final Exception e) {
				}
			} catch (final FileNotFoundException e) {
				// A missing file is logged and skipped; the others are still read.
				AppLogger.error(LogManager.class, "Unable to find file " + filenames[i]);
			} catch (final IOException e) {
				AppLogger.logException(LogManager.class, "Error while reading file " + filenames[i], e);

			}
		}
		final StringBuilder text = new StringBuilder();

		for (final String line : lines) {
			text.append(line);
			text.append("\n");
		}
		return text.toString();
	}

	/**
	 * Runs on the calling thread, not the handler.
	 */
	public static void flushPending() {
		flushTask.run();
	}

	/**
	 * Clears the contents of the stream, when the stream is not open the call is ignored.
	 */
	public static void clearLog(final int logId) {
		final LogFile logFile = openLogs.get(logId);
		if (logFile != null) {

			// Queued lines reach the file before it is deleted and reopened empty.
			flushPending();

			if (logFile.writer != null) {
				logFile.close();
				logFile.file.delete();
				logFile.open();
			}
		}
	}

	/**
	 * Opens a file for appending for writing events to that file.
	 * 
	 * @param id
	 *            an id for the file independent of the filename
	 * @param file
	 *            the filename for the file, which will be opened in the app's private cache dir.
	 */
	public static void openLog(final int id, final String file, final boolean dispose) {

		final LogFile logFile = openLogs.get(id);
		if (logFile != null) {
			logFile.close();
		}

		final LogFile newLog = new LogFile(new File(cacheDir, file), true);

		newLog.open();
		openLogs.put(id, newLog);
	}

	public static void queueLog(final int logId, final String... args) {
		// Before init the handler is null and entries are dropped.
		if (pending != null && handler != null && flushTask != null) {
			synchronized (pending) {
				pending.add(new LogRequest(logId, args));
				handler.post(flushTask);
			}
		}
	}

	/**
	 * Must run before openLog, since files resolve against cacheDir.
	 */
	public static void init(final Context c) {
		cacheDir = c.getCacheDir();
		handler = new Handler(BackgroundThread.getInstance().getLooper());
	}

	public static void closeLog(final int logId) {
		final LogFile logFile = openLogs.get(logId);
		if (logFile != null) {

			flushPending();

			logFile.close();
			openLogs.remove(logId);
		}
	}

	public static void queueSpacedLog(final int logId, final String... args) {

		// Three args give five slots: a, " ", b, " ", c. args must not be empty, or the size is
		// negative.
		final String[] filler = new String[(args.length << 1) - 1];

		for (int i = 0; i < args.length - 1; i++) {
			filler[i << 1] = args[i];
			filler[(i << 1) + 1] = " ";
		}
		filler[(args.length << 1) - 2] = args[args.length - 1];

		synchronized (pending) {
			pending.add(new LogRequest(logId, filler));
			handler.post(flushTask);
		}
	}

}
