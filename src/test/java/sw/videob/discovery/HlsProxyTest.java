/*
 * Checks, against a loopback HTTP server that serves an in-memory map of paths to bytes, that the
 * boost service's HLS proxy rewrites a playlist so its key and segment URIs point back at the
 * proxy, and that those rewritten URIs return the original bytes. The test fills the file map,
 * starts the host and the service, fetches the playlist through the proxy and compares every
 * rewritten line, then fetches the key and the first segment and waits for the second segment to
 * reach the disk cache without a request. The host and the service controller are kept in fields
 * so tearDown can stop both even when an assertion fails.
 */
package sw.videob.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import sw.videob.BoostService;
import sw.videob.BoostServiceStub;
import sw.videob.RemoteBoostService;
import sw.videob.VideoProxyServerTest;

/**
 * An HLS stream played through the local proxy: the playlist comes back pointing at the proxy,
 * and its segments and its (binary) key are fetched through it.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsProxyTest {
    /**
     * Paths to bodies for the loopback host, filled by the test before the proxy is asked for
     * anything and read by serve on the server's threads.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer host;
    private ServiceController<BoostService> controller;

    @After
    public void tearDown() {
        // Either field is still null when the test failed before creating it.
        if (controller != null) controller.destroy();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        if (host != null) host.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        // The lookup uses the path only, so a query string is ignored, and an unknown path gets a
        // 404 with no body (length -1).
        byte[] file = files.get(exchange.getRequestURI().getPath());
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The type depends only on the .m3u8 suffix, and the test later expects the proxy to pass
        // the playlist type through unchanged.
        exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".m3u8")
                ? "application/vnd.apple.mpegurl" : "application/octet-stream");
        // A HEAD answer carries the size in Content-Length but sends no body, since a length of -1
        // tells the server there is none.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(file.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        int start = 0;
        int end = file.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // The header is taken as "bytes=start-end" or "bytes=start-", and the -1 limit keeps
            // the empty part after the dash: "bytes=1000-" splits into "1000" and "", so end stays
            // at the last byte.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            // An end past the file is clamped: "bytes=0-999999" on the 200000-byte segment serves
            // bytes 0 to 199999.
            if (!bounds[1].isEmpty()) end = Math.min(end, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        // A ranged reply is 206 with only the requested span, so "bytes=100-199" sends 100 bytes,
        // while a plain request gets 200 and the whole file.
        exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, start, end - start + 1);
        }
    }

    @Test
    public void playlistSegmentsAndKeyGoThroughTheProxy() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the base URL.
        host = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        host.createContext("/", this::serve);
        host.start();
        String base = "http://127.0.0.1:" + host.getAddress().getPort();
        // The key holds CR, LF, a zero and high bytes, so any line splitting or charset conversion
        // of it on the way through the proxy would change the bytes compared below.
        byte[] key = { 0x0d, 0x0a, 0x00, (byte) 0xff, 0x0a, 0x41, 0x0d, 0x0d, 1, 2, 3, 4, 5, 6, 7, (byte) 0x80 };
        // Random bodies from fixed seeds make both segments reproducible and different from each
        // other, so each can be checked byte for byte.
        byte[] segment0 = new byte[300_000];
        byte[] segment1 = new byte[200_000];
        new Random(1).nextBytes(segment0);
        new Random(2).nextBytes(segment1);
        files.put("/keys/k.bin", key);
        files.put("/hls/s0.ts", segment0);
        files.put("/hls/s1.ts", segment1);
        // The playlist uses three forms of URI: the key is root-relative, s0.ts is relative to the
        // playlist's directory and s1.ts is absolute, and the expected lines show all three turned
        // into absolute URLs on the host.
        files.put("/hls/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k.bin\"\n"
                + "#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\n" + base + "/hls/s1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));

        controller = Robolectric.buildService(BoostService.class).create();
        RemoteBoostService service = BoostServiceStub.asInterface(controller.get().onBind(null));
        // HLS caching is started before the proxy port and playlist URI are asked for.
        service.startHlsCaching();
        String proxy = "http://127.0.0.1:" + service.getProxyPort() + "/";

        HttpURLConnection list = VideoProxyServerTest.get(service.getHlsProxyUri(base + "/hls/index.m3u8"), null);
        assertEquals(200, list.getResponseCode());
        assertEquals("application/vnd.apple.mpegurl", list.getContentType());
        // The rewritten playlist is expected with CRLF line ends even though the source uses LF.
        String[] lines = new String(VideoProxyServerTest.body(list), StandardCharsets.UTF_8).split("\r\n");
        String keyUri = proxy + URLEncoder.encode(base + "/keys/k.bin", "UTF-8") + ".boostsdk_hls_enc_key";
        String segment0Uri = proxy + URLEncoder.encode(base + "/hls/s0.ts", "UTF-8") + ".boostsdk_hls_media_segment";
        String segment1Uri = proxy + URLEncoder.encode(base + "/hls/s1.ts", "UTF-8") + ".boostsdk_hls_media_segment";
        assertArrayEquals(new String[] { "#EXTM3U", "#EXT-X-TARGETDURATION:4",
                "#EXT-X-KEY:METHOD=AES-128,URI=\"" + keyUri + "\"", "#EXTINF:4.0,", segment0Uri, "#EXTINF:4.0,",
                segment1Uri, "#EXT-X-ENDLIST" }, lines);

        HttpURLConnection keyReply = VideoProxyServerTest.get(keyUri, null);
        assertEquals(200, keyReply.getResponseCode());
        assertArrayEquals(key, VideoProxyServerTest.body(keyReply));

        HttpURLConnection first = VideoProxyServerTest.get(segment0Uri, null);
        assertEquals(200, first.getResponseCode());
        assertArrayEquals(segment0, VideoProxyServerTest.body(first));
        // the next segment was queued behind the first and is fetched without being asked for
        long deadline = System.currentTimeMillis() + 30_000;
        // The disk cache is keyed by the segment's original URL, not its proxy URI, and is polled
        // every 50 ms for up to 30 seconds.
        while (!controller.get().getDiskCache().contains(base + "/hls/s1.ts") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Checked again after the loop so that running out of time fails here instead of passing
        // quietly.
        assertTrue(controller.get().getDiskCache().contains(base + "/hls/s1.ts"));
        assertArrayEquals(segment1, VideoProxyServerTest.body(VideoProxyServerTest.get(segment1Uri, null)));
    }
}
