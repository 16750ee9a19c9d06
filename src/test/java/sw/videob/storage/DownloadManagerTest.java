/*
 * Robolectric tests that drive the service's DownloadManager against a local RangeVideoServer. One
 * test caches the first 512000 bytes, enqueues the video and polls progress broadcasts until the
 * last one carries COMPLETE_ACTION. It then checks the saved file byte for byte and that the
 * server never served the cached range. The other test cancels a download once storage holds some
 * bytes, then checks the cancel broadcast, an idle transfer manager and a deleted file. The static
 * helpers filter the application's sent broadcasts by action and URI extra.
 */
package sw.videob.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import android.content.Intent;

import sw.videob.BoostService;
import sw.videob.data.RangeVideoServer;
import sw.videob.util.Tag;

/** Saving a queued video for offline: DownloadManager as the service creates it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private RangeVideoServer server;
    private BoostService service;

    /**
     * The server and the service are set by each test and released here, so a failing test does
     * not leave the server or transfers running.
     */
    @After
    public void tearDown() {
        if (server != null) server.close();
        if (service != null) service.getTransferManager().cancel();
    }

    @Test
    public void savesQueuedVideoToStorageWithProgressAndFinish() throws Exception {
        server = new RangeVideoServer(3_000_000, false);
        server.setDelay(300);
        service = Robolectric.buildService(BoostService.class).create().get();
        String url = server.url();
        byte[] video = server.video;
        // the first block was cached while the video played
        service.getDiskCache().putMetadata(url, new Tag(video.length, "video/mp4"));
        // Caches bytes 0 to 511999 of the video for this URL, after storing metadata that gives
        // the full length and MIME type.
        service.getDiskCache().write(url, 0, 512_000, video, 0, 2);

        service.getDownloadManager().enqueue(new DownloadTask(url, url, video.length));

        long deadline = System.currentTimeMillis() + 30_000;
        // The deadline is checked at the start of each turn, so a stalled download fails with the
        // message instead of looping forever.
        while (!finished(url)) {
            assertTrue("no finished broadcast", System.currentTimeMillis() < deadline);
            // progress broadcasts are at most one a second (SystemClock)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertTrue(service.getStorage().isComplete(url));
        byte[] saved = new byte[video.length];
        int offset = 0;
        // Storage reads may return fewer bytes than asked for. The loop advances offset by each
        // read and stops at the full length or at a read of 0 or less.
        for (int read; offset < video.length && (read = service.getStorage().read(url, offset, video.length - offset, saved, offset)) > 0; ) {
            offset += read;
        }
        assertArrayEquals(video, saved);
        // the cached block was copied, not fetched again
        for (String get : server.gets()) {
            // Each recorded request ends with its byte range. A request ending " 0-511999" would
            // mean the cached first 512000 bytes (0 through 511999) had been fetched again.
            assertFalse(get, get.endsWith(" 0-511999"));
        }
        List<Intent> events = progressBroadcasts(url);
        // The first progress broadcast marks the start. At least one broadcast must carry a
        // percentage from 0 to 100, with -1 standing for none, and exactly one carries
        // COMPLETE_ACTION.
        assertTrue(events.get(0).hasExtra(DownloadManager.STARTED_ACTION));
        boolean percentage = false;
        for (Intent event : events) {
            int p = event.getIntExtra(DownloadManager.PERCENTAGE_EXTRA, -1);
            percentage |= p >= 0 && p <= 100;
        }
        assertTrue(percentage);
        assertEquals(1, events.stream().filter(i -> i.hasExtra(DownloadManager.COMPLETE_ACTION)).count());
        assertFalse(service.getDownloadManager().isQueued(url));
    }

    @Test
    public void cancellingTheCurrentDownloadStopsItAndDeletesTheFile() throws Exception {
        server = new RangeVideoServer(3_000_000, false);
        server.setDelay(500);
        service = Robolectric.buildService(BoostService.class).create().get();
        String url = server.url();
        service.getDownloadManager().enqueue(new DownloadTask(url, url, 3_000_000));
        long deadline = System.currentTimeMillis() + 20_000;
        // Polls until some bytes are stored, so the cancel hits a download in progress rather than
        // one still queued.
        while (service.getStorage().getRanges(url).totalLength() == 0) {
            assertTrue("nothing saved", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }

        service.getDownloadManager().cancel(url);

        List<Intent> events = progressBroadcasts(url);
        // The cancel broadcast must be the last progress broadcast for this URL. By the time
        // cancel returns, the transfer manager is idle and the stored ranges and file are gone.
        assertTrue(events.get(events.size() - 1).hasExtra(DownloadManager.CANCEL_ACTION));
        assertTrue(service.getTransferManager().isIdle());
        assertEquals(0, service.getStorage().getRanges(url).totalLength());
        assertNull(service.getStorage().getFile(url));
        assertFalse(service.getDownloadManager().isQueued(url));
    }

    /**
     * Returns true when the latest progress broadcast for the URL has COMPLETE_ACTION; an empty
     * list gives false.
     */
    public static boolean finished(String url) {
        List<Intent> events = progressBroadcasts(url);
        return !events.isEmpty() && events.get(events.size() - 1).hasExtra(DownloadManager.COMPLETE_ACTION);
    }

    public static List<Intent> progressBroadcasts(String url) {
        List<Intent> events = new ArrayList<Intent>();
        // Copies the recorded broadcasts before iterating, so broadcasts sent by download threads
        // during the loop do not change the list being read.
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (DownloadManager.PROGRESS_ACTION.equals(intent.getAction())
                    && url.equals(intent.getStringExtra(DownloadManager.URI_EXTRA))) {
                events.add(intent);
            }
        }
        return events;
    }
}
