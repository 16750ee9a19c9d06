/*
 * Robolectric tests of LogManager's numbered logs. Each test calls init with the application
 * context, opens logs by slot number and file name, queues lines, and reads the files back with
 * readFile. They check that clearing one slot leaves another untouched and that closing writes out
 * queued lines. They also check that a spaced entry lands only in its own slot's file and reaches
 * disk without a flush.
 */
package sw.videob.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    @Test
    public void clearLogEmptiesOnlyThatLogAndCloseLogKeepsTheFile() {
        LogManager.init(RuntimeEnvironment.getApplication());
        LogManager.openLog(0, "application-debug.log", true);
        LogManager.openLog(2, "network-debug.log", true);
        LogManager.queueLog(0, "app line");
        LogManager.queueLog(2, "network line");

        // clearLog runs before flushPending, yet the queued "app line" never appears, so clearing
        // also drops lines still queued for that slot. Slot 2's queued line is flushed as usual.
        LogManager.clearLog(0);
        LogManager.flushPending();
        assertEquals("", LogManager.readFile("application-debug.log"));
        assertTrue(LogManager.readFile("network-debug.log").contains("network line"));

        // the feedback report reads the logs after they are closed
        LogManager.queueLog(0, "last line");
        // closeLog writes out the line queued after the clear without any flushPending call.
        LogManager.closeLog(0);
        LogManager.closeLog(2);
        assertTrue(LogManager.readFile("application-debug.log").contains("last line"));
        assertTrue(LogManager.readFile("network-debug.log").contains("network line"));
        assertFalse(LogManager.readFile("application-debug.log").contains("app line"));
    }

    @Test
    public void aSpacedEntryGoesToItsOwnLog() {
        LogManager.init(RuntimeEnvironment.getApplication());
        LogManager.openLog(0, "application-debug.log", true);
        LogManager.openLog(2, "network-debug.log", true);
        // A spaced entry is written as a colon and the tag followed by the values separated by
        // spaces, here ":SERVE_CACHE 512000".
        LogManager.queueSpacedLog(0, "SERVE_CACHE", "512000");
        LogManager.flushPending();

        assertTrue(LogManager.readFile("application-debug.log").contains(":SERVE_CACHE 512000"));
        assertFalse(LogManager.readFile("network-debug.log").contains("SERVE_CACHE"));
    }

    @Test
    public void aSpacedEntryIsWrittenWithoutALaterFlush() throws Exception {
        LogManager.init(RuntimeEnvironment.getApplication());
        LogManager.openLog(2, "network-debug.log", true);
        LogManager.queueSpacedLog(2, "RANGE_UPLOAD_START", "0", "512000");

        // With no flushPending call, the file is polled every 10 ms for up to 10 s. A final
        // assertion then makes a timeout fail clearly.
        long until = System.currentTimeMillis() + 10000;
        while (!LogManager.readFile("network-debug.log").contains(":RANGE_UPLOAD_START 0 512000")
                && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertTrue(LogManager.readFile("network-debug.log").contains(":RANGE_UPLOAD_START 0 512000"));
    }
}
