/*
 * Checks DiskCache and Storage against files in the app's directories. Each test writes a video in
 * two pieces, then checks its bytes, ranges, tag and listener calls. It then builds a second
 * instance on the same paths to show that the data survives. Before reopening, the Storage test
 * also overwrites the main database with junk, so the reopened store has to find the data through
 * its backup database.
 */
package sw.videob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sw.videob.util.RangeList;
import sw.videob.util.Tag;

@RunWith(RobolectricTestRunner.class)
public class RangeStoresTest {
    private static final String URL = "http://127.0.0.1/video.mp4";

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] first = bytes(1000, 1);
    private final byte[] second = bytes(500, 7);

    /**
     * Stores i * seed cut to a byte, so the two arrays differ; for example bytes(500, 7)[40] is
     * 280, stored as 24.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * seed);
        }
        return b;
    }

    /**
     * Takes inclusive start-end pairs, so ranges(0, 999, 1500, 1999) covers bytes 0-999 and
     * 1500-1999; an odd count of bounds throws.
     */
    private static RangeList ranges(long... bounds) {
        RangeList list = new RangeList();
        for (int i = 0; i < bounds.length; i += 2) {
            list.add(bounds[i], bounds[i + 1]);
        }
        return list;
    }

    /**
     * Uses the same database and directory on every call, which lets a second instance see the
     * first one's data.
     */
    private DiskCache newCache() {
        return new DiskCache(null, context.getDatabasePath("microcast-cache.db"), new File(context.getFilesDir(), "microcast-cache"));
    }

    private Storage newStorage() {
        return new Storage(null, context.getDatabasePath("microcast-storage.db"),
                context.getDatabasePath("microcast-storage-backup.db"), new File(context.getFilesDir(), "microcast-storage"));
    }

    private void assertHoldsTheVideo(DiskCache cache) {
        byte[] buf = new byte[2000];
        // With 0-999 and 1500-1999 stored, a read from 0 returns 1000, a read from 1200 inside the
        // gap returns 0, and a read from 1500 returns 500.
        assertEquals(1000, cache.read(URL, 0, 2000, buf, 0)); // stops at the gap
        assertArrayEquals(first, Arrays.copyOf(buf, 1000));
        assertEquals(0, cache.read(URL, 1200, 100, buf, 0));
        assertEquals(500, cache.read(URL, 1500, 500, buf, 0));
        assertArrayEquals(second, Arrays.copyOf(buf, 500));
        assertEquals(ranges(0, 999, 1500, 1999), cache.getRanges(URL));
        // The last argument of write or store sorts the ranges: 1 is counted as mobile, 0 as
        // bluetooth, and 2 as wifi further down.
        assertEquals(ranges(0, 999), cache.getMobileRanges(URL));
        assertEquals(ranges(1500, 1999), cache.getBluetoothRanges(URL));
        assertEquals(2000, cache.getTag(URL).getSize());
        assertEquals("video/mp4", cache.getTag(URL).getContentType());
    }

    @Test
    public void theCacheKeepsBytesRangesAndTagAndTellsItsListeners() {
        DiskCache cache = newCache();
        final List<String> events = new ArrayList<>();
        cache.addListener(new CacheListener() {
            public void onRangesRemoved(String url, RangeList r) { events.add("removed " + r); }
            public void onRangeReady(String url, long start, long end) { events.add(start + "-" + end); }
            public void onUrlReady(String url) { events.add("tag"); }
        });

        cache.putTag(URL, new Tag(2000, "video/mp4"));
        cache.write(URL, 0, 1000, first, 0, 1);       // mobile
        cache.store(URL, 1500, 500, second, 0, 0);    // bluetooth
        assertHoldsTheVideo(cache);
        // contains reports false here, while bytes 1000-1499 are still missing.
        assertFalse(cache.contains(URL));
        // The tag is heard first, then each piece as an inclusive range.
        assertEquals(Arrays.asList("tag", "0-999", "1500-1999"), events);

        cache.close();
        DiskCache reopened = newCache();
        assertHoldsTheVideo(reopened);
        // Filling the 1000-1499 gap makes the video complete.
        reopened.write(URL, 1000, 500, bytes(500, 3), 0, 2);
        assertTrue(reopened.isComplete(URL));
        assertEquals(ranges(1000, 1499), reopened.getWifiRanges(URL));

        reopened.remove(URL);
        assertNull(reopened.getTag(URL));
        assertEquals(0, reopened.getRanges(URL).rangeCount());
        reopened.close();
    }

    @Test
    public void theStoreKeepsSavedVideosAcrossInstancesAndFromItsBackup() throws Exception {
        Storage storage = newStorage();
        final List<String> written = new ArrayList<>();
        storage.addListener(written::add);
        storage.setTag(URL, new Tag(1500, "video/mp4"));
        storage.write(URL, 500, 1000, first, 0, -1);
        storage.store(URL, 0, 500, second, 0, 2);
        // The listener gets the URL once for each write or store call.
        assertEquals(Arrays.asList(URL, URL), written);
        assertTrue(storage.isComplete(URL));
        storage.close();

        // a damaged database is replaced by the backup
        File db = context.getDatabasePath("microcast-storage.db");
        // With junk in the main database file, every check below must pass from the backup.
        java.nio.file.Files.write(db.toPath(), "not a database, just bytes of junk".getBytes());
        Storage reopened = newStorage();
        byte[] buf = new byte[1500];
        assertEquals(1500, reopened.read(URL, 0, 1500, buf, 0));
        assertArrayEquals(second, Arrays.copyOf(buf, 500));
        assertArrayEquals(first, Arrays.copyOfRange(buf, 500, 1500));
        assertEquals(ranges(0, 1499), reopened.getRanges(URL));
        assertEquals("video/mp4", reopened.findTag(URL).getContentType());
        assertTrue(reopened.isComplete(URL));
        assertTrue(reopened.getFile(URL).length() >= 1500);

        reopened.delete(URL);
        assertFalse(reopened.isComplete(URL));
        assertNull(reopened.getFile(URL));
        reopened.close();
    }
}
