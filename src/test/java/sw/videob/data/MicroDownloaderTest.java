/*
 * Runs MicroDownloader inside a BoostService built by Robolectric, against a RangeVideoServer on
 * loopback. It checks the bytes that reach the disk cache and storage, and the server's log of
 * GETs, to test block splitting, an urgent range taking priority, fetching over both the IPv4 and
 * IPv6 address, and the broadcast sent when the host dies. start() builds a new server and service
 * for each test, and tearDown closes the server and cancels the downloader. waitFor polls on the
 * test thread and fails the test when its deadline passes.
 */
package sw.videob.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import sw.videob.BoostService;
import sw.videob.util.LoopbackDnsServer;
import sw.videob.util.RangeStore;

/**
 * The download engine as the service runs it: MicroDownloader.startDownload(url, url, toStorage)
 * against a range-capable video host on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroDownloaderTest {
    /**
     * The action counted by terminatedBroadcasts.
     */
    private static final String TERMINATED = "shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT";

    private RangeVideoServer server;
    private BoostService service;

    private MicroDownloader start(int size, boolean ipv6) throws Exception {
        server = new RangeVideoServer(size, ipv6);
        service = Robolectric.buildService(BoostService.class).create().get();
        return service.getTransferManager();
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
        // Cancelling keeps download work from going on past the end of the test.
        if (service != null) service.getTransferManager().cancel();
    }

    @Test
    public void fetchesWholeVideoInBlocksIntoCacheAndStorage() throws Exception {
        MicroDownloader downloader = start(2_600_000, false);
        String url = server.url();

        downloader.startDownload(url, url, true);

        waitFor(() -> service.getDiskCache().isComplete(url) && service.getStorage().isComplete(url), 30_000);
        assertArrayEquals(server.video, readAll(service.getDiskCache(), url));
        assertArrayEquals(server.video, readAll(service.getStorage(), url));
        // one GET per 512,000-byte block, none overlapping the next
        TreeSet<String> expected = new TreeSet<String>();
        // With 2,600,000 bytes the blocks start at 0, 512,000, and so on up to 2,560,000: six
        // GETs, the last one being 2560000-2599999, which is only 40,000 bytes long.
        for (int start = 0; start < 2_600_000; start += 512_000) {
            expected.add("127.0.0.1 " + start + "-" + Math.min(start + 511_999, 2_599_999));
        }
        // Compared as sets, so the order in which the blocks were fetched does not matter.
        assertEquals(expected, new TreeSet<String>(server.gets()));
    }

    @Test
    public void urgentRangeIsFetchedBeforeTheWindow() throws Exception {
        MicroDownloader downloader = start(4_000_000, false);
        String url = server.url();
        // Each GET is held for 1 s, so earlier blocks are still in flight when the urgent range
        // arrives.
        server.setDelay(1000);

        downloader.startDownload(url, url, false);
        // A positive file size shows that the metadata has been fetched, so the urgent range can
        // be placed.
        waitFor(() -> downloader.getFileSize() > 0, 10_000);
        // 3,072,100 to 3,072,200 falls inside the seventh block, 3,072,000 to 3,583,999.
        downloader.requestUrgentRange(url, 6 * 512_000 + 100, 6 * 512_000 + 200);

        waitFor(() -> service.getDiskCache().getRanges(url).containsRange(3_072_000, 3_583_999), 20_000);
        List<String> gets = server.gets();
        int urgent = gets.indexOf("127.0.0.1 3072000-3583999");
        assertTrue(gets.toString(), urgent >= 0);
        // only the blocks already in flight when the range came in were asked for before it
        for (String earlier : gets.subList(0, urgent)) {
            assertTrue(gets.toString(), earlier.endsWith(" 0-511999") || earlier.endsWith(" 512000-1023999"));
        }
        byte[] block = new byte[512_000];
        // read returns the number of bytes it copied into the buffer.
        assertEquals(512_000, service.getDiskCache().read(url, 3_072_000, 512_000, block, 0));
        assertArrayEquals(java.util.Arrays.copyOfRange(server.video, 3_072_000, 3_584_000), block);
    }

    @Test
    public void dualModeAlsoFetchesThroughTheIpv6Route() throws Exception {
        // the host's addresses come from a name server on loopback: A 127.0.0.1, AAAA ::1
        try (LoopbackDnsServer dns = new LoopbackDnsServer("localhost", "127.0.0.1", "::1")) {
            System.setProperty("videob.dns.server", dns.address());
            MicroDownloader downloader = start(3_000_000, true);
            // A host name instead of the literal address, so resolving it through the loopback
            // name server yields both the IPv4 and the IPv6 address.
            String url = server.url().replace("127.0.0.1", "localhost");
            server.setDelay(100);
            downloader.setMode(3);

            downloader.startDownload(url, url, false);

            waitFor(() -> service.getDiskCache().isComplete(url), 30_000);
            assertArrayEquals(server.video, readAll(service.getDiskCache(), url));
            boolean primary = false, secondary = false;
            for (String get : server.gets()) {
                primary |= get.startsWith("127.0.0.1 ");
                // getHostAddress writes IPv6 loopback in its full form, which is why that string
                // is matched.
                secondary |= get.startsWith("0:0:0:0:0:0:0:1 ");
            }
            assertTrue(server.gets().toString(), primary && secondary);
        } finally {
            System.clearProperty("videob.dns.server");
        }
    }

    @Test
    public void deadServerEndsInTerminatedBroadcast() throws Exception {
        MicroDownloader downloader = start(5_000_000, false);
        String url = server.url();
        server.setDelay(200);

        downloader.startDownload(url, url, false);
        // Waits until some bytes are cached, so the host dies in the middle of the download.
        waitFor(() -> service.getDiskCache().getRanges(url).totalLength() > 0, 20_000);
        server.close();

        waitFor(() -> terminatedBroadcasts() > 0, 60_000);
        assertTrue(downloader.isIdle());
        // Exactly one terminated broadcast is expected, with the downloader idle.
        assertEquals(1, terminatedBroadcasts());
    }

    private static int terminatedBroadcasts() {
        int count = 0;
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (TERMINATED.equals(intent.getAction())) count++;
        }
        return count;
    }

    /**
     * Reads the URL's whole video, sized by the store's tag, in a loop, because a read may return
     * fewer bytes than asked; a read of 0 or less marks a gap and fails the test. The tag must be
     * present.
     */
    public static byte[] readAll(RangeStore store, String url) {
        Long size = store.getTag(url) == null ? null : store.getTag(url).getSize();
        byte[] data = new byte[size.intValue()];
        int offset = 0;
        while (offset < data.length) {
            int read = store.read(url, offset, data.length - offset, data, offset);
            assertTrue("gap at " + offset, read > 0);
            offset += read;
        }
        return data;
    }

    /**
     * Checks the condition every 50 ms and fails with "timed out" once the deadline passes.
     */
    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
