/*
 * Wraps one log file in a BufferedWriter, and every method locks on the instance. open drops any
 * earlier writer and opens the file for appending. write puts one line per call: the current epoch
 * milliseconds right-aligned to width 12, a colon, then the strings joined with no separator. An
 * IOException in write or flush nulls the writer, so later writes and flushes do nothing until
 * open is called again.
 */
package sw.videob.stats;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import sw.videob.util.AppLogger;

final class LogFile {
	BufferedWriter writer;

	boolean append;
	File file;

	LogFile(final File file, final boolean append) {
		this.file = file;
		this.append = append;
	}

	/**
	 * Closing first keeps a reopen from leaving the earlier writer open; if opening fails, the old
	 * writer stays set.
	 */
	final synchronized void open() {
		this.close();
		try {
			this.writer = new BufferedWriter(new FileWriter(this.file, true));
		} catch (final IOException e) {
			AppLogger.error(LogManager.class, "Error while opening log");
		}
	}

	final synchronized void write(final String... message) {
		if (this.writer != null) {

			try {
				this.writer.append(String.format("%12d", System.currentTimeMillis()));
				this.writer.append(":");
				for (final String str : message) {
					this.writer.append(str);
				}

				this.writer.append('\n');
			} catch (final IOException e) {
				AppLogger.error(LogManager.class, "Error while writing to log " + this.file);
				this.writer = null;
			}
		}
	}

	final synchronized void flush() {
		if (this.writer != null) {
			try {
				this.writer.flush();
			} catch (final IOException e) {
				AppLogger.error(LogManager.class, "Error while writing to log " + this.file);
				this.writer = null;
			}
		}

	}

	final synchronized void close() {
		if (this.writer != null) {
			try {
				this.writer.close();
			} catch (final IOException e) {
			}
		}

	}
}
