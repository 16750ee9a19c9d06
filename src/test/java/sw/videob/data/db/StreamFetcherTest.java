/*
 * Checks StreamFetcher's static fetches against JDK HTTP servers on loopback: metadata taken from
 * a HEAD or from the Content-Range of a "bytes=0-" GET; failed range and playlist requests that do
 * not use up the per-host connections; and cancelAllRequests returning quickly while a playlist
 * request is still waiting. Each test first builds a BoostService, and it stops its servers in
 * finally.
 */
package sw.videob.data.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import android.net.Uri;

import sw.videob.BoostService;
import sw.videob.data.RangeVideoServer;
import sw.videob.util.Tag;

/** The metadata, range and playlist fetches against video hosts on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StreamFetcherTest {

    @Test
    public void metadataComesFromHeadOrElseFromARangedGet() throws Exception {
        Robolectric.buildService(BoostService.class).create();
        RangeVideoServer withHead = new RangeVideoServer(1_000_000, false);
        // A host that refuses HEAD and answers "bytes=0-" with its content range only
        HttpServer noHead = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Answers 405 to anything except a GET with exactly "bytes=0-". Otherwise it sends 206
        // with a single body byte, so the size 77777 can only come from the total after the slash
        // in Content-Range.
        noHead.createContext("/clip.webm", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())
                    || !"bytes=0-".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "video/webm");
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-77776/77777");
            exchange.sendResponseHeaders(206, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(0);
            }
        });
        noHead.start();
        try {
            Tag head = StreamFetcher.fetchMetadata(Uri.parse(withHead.url()));
            assertEquals(1_000_000, head.getSize());
            assertEquals("video/mp4", head.getContentType());
            // the first fetch's thread ends before the second fetch starts
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Fetching metadata")) {
                    thread.join();
                }
            }

            String url = "http://127.0.0.1:" + noHead.getAddress().getPort() + "/clip.webm";
            Tag ranged = StreamFetcher.fetchMetadata(Uri.parse(url));
            assertEquals(77777, ranged.getSize());
            assertEquals("video/webm", ranged.getContentType());
        } finally {
            withHead.close();
            noHead.stop(0);
        }
    }

    @Test
    public void refusedRangesReleaseTheirConnections() throws Exception {
        Robolectric.buildService(BoostService.class).create();
        RangeVideoServer server = new RangeVideoServer(1000, false);
        try {
            // Only /video.mp4 has a handler, so requests for gone.mp4 are answered 404 and
            // downloadRange returns 0.
            Uri missing = Uri.parse(server.url().replace("video.mp4", "gone.mp4"));
            assertEquals(0, StreamFetcher.downloadRange(missing, 0, 999, new byte[1000], 0, 2));
            assertEquals(0, StreamFetcher.downloadRange(missing, 0, 999, new byte[1000], 0, 2));
            // the pool holds two connections per host: the next range still gets one
            byte[] block = new byte[1000];
            // The third request must still get a connection and fill all 1000 bytes.
            assertEquals(1000, StreamFetcher.downloadRange(Uri.parse(server.url()), 0, 999, block, 0, 2));
            assertArrayEquals(server.video, block);
        } finally {
            server.close();
        }
    }

    @Test
    public void missingPlaylistsReleaseTheirConnections() throws Exception {
        Robolectric.buildService(BoostService.class).create();
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        host.createContext("/index.m3u8", exchange -> {
            // 8 is the byte length of "#EXTM3U\n"; the fetch is expected to return that single
            // line without its newline.
            exchange.sendResponseHeaders(200, 8);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("#EXTM3U\n".getBytes("UTF-8"));
            }
        });
        host.start();
        try {
            String base = "http://127.0.0.1:" + host.getAddress().getPort();
            // two attempts, both answered 404
            assertNull(StreamFetcher.fetchHlsPlaylist(base + "/gone.m3u8"));
            // the pool holds two connections per host: the next playlist still gets one
            assertEquals(Arrays.asList("#EXTM3U"), StreamFetcher.fetchHlsPlaylist(base + "/index.m3u8"));
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void cancelDoesNotWaitForAPlaylistThatIsSlowToAnswer() throws Exception {
        Robolectric.buildService(BoostService.class).create();
        RangeVideoServer server = new RangeVideoServer(1000, false);
        server.setDelay(2500);
        // fetchHlsPlaylist is pointed at the video URL, and its answer is held for 2.5 s, so the
        // request is still waiting when the cancel comes.
        Thread fetch = new Thread(() -> StreamFetcher.fetchHlsPlaylist(server.url()));
        try {
            fetch.start();
            server.awaitFirstGet();
            long started = System.currentTimeMillis();
            StreamFetcher.cancelAllRequests();
            assertTrue(System.currentTimeMillis() - started < 1000);
        } finally {
            // Waits for the fetch thread to end before the server is closed.
            fetch.join(20_000);
            server.close();
        }
    }
}
