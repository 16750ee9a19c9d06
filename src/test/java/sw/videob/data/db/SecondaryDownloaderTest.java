/*
 * Checks the range fetcher from SecondaryDownloader.createFetcher against a 1000-byte dual-stack
 * RangeVideoServer, whose host name a loopback name server resolves to both addresses. setUp
 * creates a BoostService before building the fetcher. The tests cover writing at a buffer offset,
 * refused ranges not using up the connection pool, and abortAll returning quickly while a request
 * is still waiting for its response header.
 */
package sw.videob.data.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sw.videob.BoostService;
import sw.videob.data.RangeVideoServer;
import sw.videob.util.LoopbackDnsServer;

/**
 * The second route's range download: the host's IPv6 address (from a name server on loopback) is
 * the second route, so the requests go to [::1].
 */
@RunWith(RobolectricTestRunner.class)
public class SecondaryDownloaderTest {
    private LoopbackDnsServer dns;
    private RangeVideoServer server;
    private SecondaryDownloader fetcher;

    @Before
    public void setUp() throws Exception {
        dns = new LoopbackDnsServer("localhost", "127.0.0.1", "::1");
        System.setProperty("videob.dns.server", dns.address());
        server = new RangeVideoServer(1000, true);
        // The service is created before the fetcher, but it is not kept.
        Robolectric.buildService(BoostService.class).create();
        String url = server.url().replace("127.0.0.1", "localhost");
        fetcher = SecondaryDownloader.createFetcher(url, url);
    }

    @After
    public void tearDown() {
        System.clearProperty("videob.dns.server");
        server.close();
        dns.close();
    }

    @Test
    public void downloadWritesAtTheBufferOffset() {
        byte[] buffer = new byte[1100];
        // The 1000 bytes land at offset 100 of the 1100-byte buffer, which leaves the first 100
        // bytes untouched.
        assertEquals(1000, fetcher.download(0, 999, buffer, 100));
        assertArrayEquals(server.video, Arrays.copyOfRange(buffer, 100, 1100));
    }

    @Test
    public void refusedRangesReleaseTheirConnections() {
        // Bytes 5000-5999 are beyond the 1000-byte video, so the server answers 416 and download
        // returns 0.
        assertEquals(0, fetcher.download(5000, 5999, new byte[1000], 0));
        assertEquals(0, fetcher.download(5000, 5999, new byte[1000], 0));
        // the pool holds two connections: the next range still gets one
        assertEquals(1000, fetcher.download(0, 999, new byte[1000], 0));
    }

    @Test
    public void abortAllDoesNotWaitForTheResponseHeader() throws Exception {
        // Holds the response header for 2.5 s; awaitFirstGet returns once the request has been
        // logged, which means it is already waiting.
        server.setDelay(2500);
        int[] read = { -1 };
        Thread download = new Thread(() -> read[0] = fetcher.download(0, 999, new byte[1000], 0));
        download.start();
        server.awaitFirstGet();
        long started = System.currentTimeMillis();
        fetcher.abortAll();
        assertTrue(System.currentTimeMillis() - started < 1000);
        download.join(10_000);
        // An aborted download is expected to return 0.
        assertEquals(0, read[0]);
    }
}
