/*
 * Runs BoostService with a RangeVideoServer on loopback and reads through the proxy URI with
 * HttpURLConnection. It checks the status, headers and bytes for a whole read, a bounded range and
 * an open-ended range, a range without a dash, and a direct read from the video cache. The last
 * test resolves the host through a loopback name server, set with the videob.dns.server property.
 * It then counts the host's range requests, so that each block is fetched only once.
 */
package sw.videob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import sw.videob.data.RangeVideoServer;
import sw.videob.util.LoopbackDnsServer;

/**
 * A video played through the local proxy: the player asks the service to cache the stream, then
 * reads the proxy URL with and without a byte range.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoProxyServerTest {
    private RangeVideoServer host;
    private ServiceController<BoostService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (host != null) host.close();
    }

    /**
     * Nothing is sent here; the request goes out when the caller first asks for the response code
     * or body, with a Range header only if range is not null.
     */
    public static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(60_000);
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    /**
     * Reads to end of stream in 64 KiB chunks and closes the stream.
     */
    public static byte[] body(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void servesTheCachedVideoWithAndWithoutRange() throws Exception {
        host = new RangeVideoServer(1_300_000, false);
        controller = Robolectric.buildService(BoostService.class).create();
        RemoteBoostService service = BoostServiceStub.asInterface(controller.get().onBind(null));
        String url = host.url();

        service.startCaching(url, url, false);
        String proxyUri = service.getProxyUri(url);

        HttpURLConnection whole = get(proxyUri, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("bytes", whole.getHeaderField("Accept-Ranges"));
        assertEquals("video/mp4", whole.getContentType());
        assertEquals(1_300_000, whole.getContentLengthLong());
        assertArrayEquals(host.video, body(whole));

        // Range bounds are inclusive: 700000-700999 is 1000 bytes, and Content-Range appends the
        // total of 1300000.
        HttpURLConnection part = get(proxyUri, "bytes=700000-700999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 700000-700999/1300000", part.getHeaderField("Content-Range"));
        assertEquals(1000, part.getContentLengthLong());
        assertArrayEquals(Arrays.copyOfRange(host.video, 700_000, 701_000), body(part));

        // An open end runs to the last byte, so 1299000- answers 1299000-1299999, the final 1000
        // bytes.
        HttpURLConnection tail = get(proxyUri, "bytes=1299000-");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 1299000-1299999/1300000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(host.video, 1_299_000, 1_300_000), body(tail));
    }

    @Test
    public void aRangeWithoutADashIsRefused() throws Exception {
        controller = Robolectric.buildService(BoostService.class).create();
        RemoteBoostService service = BoostServiceStub.asInterface(controller.get().onBind(null));
        // No caching is started, and a Range value with no dash gets status 500.
        assertEquals(500, get(service.getProxyUri("http://127.0.0.1:9/video.mp4"), "bytes=100").getResponseCode());
    }

    @Test
    public void theCacheReadsARangeIntoTheBufferAtItsOffset() throws Exception {
        controller = Robolectric.buildService(BoostService.class).create();
        BoostService service = controller.get();
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // One copy goes to the disk cache and one to storage under different URLs, so readRange is
        // checked against both.
        service.getDiskCache().write("http://127.0.0.1:9/cached.mp4", 0, 10, data, 0, -1);
        service.getStorage().write("http://127.0.0.1:9/saved.mp4", 0, 10, data, 0, -1);
        for (String url : new String[] {"http://127.0.0.1:9/cached.mp4", "http://127.0.0.1:9/saved.mp4"}) {
            byte[] buffer = new byte[20];
            // The inclusive range 0-9 gives 10 bytes, copied to indexes 5 through 14; the zeros
            // around them show nothing else was written.
            assertEquals(10, service.getVideoCache().readRange(Uri.parse(url), 0, 9, buffer, 5));
            assertArrayEquals(url, new byte[] {0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0, 0, 0}, buffer);
        }
    }

    @Test
    public void aVideoReadWholeThroughTheProxyIsFetchedOncePerBlockInWifiAndDualMode() throws Exception {
        // the host's addresses come from a name server on loopback: A 127.0.0.1, AAAA ::1
        try (LoopbackDnsServer dns = new LoopbackDnsServer("localhost", "127.0.0.1", "::1")) {
            // Set before each service is built and cleared in finally, so later tests do not use
            // this name server.
            System.setProperty("videob.dns.server", dns.address());
            for (int mode : new int[] {1, 3}) {
                host = new RangeVideoServer(1_300_000, true);
                controller = Robolectric.buildService(BoostService.class).create();
                RemoteBoostService service = BoostServiceStub.asInterface(controller.get().onBind(null));
                service.setBoostLevel(mode);
                // The name localhost makes the service resolve the host through the loopback name
                // server.
                String url = host.url().replace("127.0.0.1", "localhost");

                service.startCaching(url, url, false);
                assertArrayEquals(host.video, body(get(service.getProxyUri(url), null)));

                // Keeps only the range part of each request, the text after the first space.
                List<String> blocks = new ArrayList<String>();
                for (String get : host.gets()) {
                    // the dual metadata request asks for bytes=0-
                    if (!get.endsWith(" 0-1299999")) blocks.add(get.substring(get.indexOf(' ') + 1));
                }
                // Sorted as strings, so 1024000-1299999 comes before 512000-1023999. Blocks are
                // 512000 bytes, the last 276000, and each must appear exactly once.
                blocks.sort(null);
                assertEquals("mode " + mode + ": " + host.gets(),
                        Arrays.asList("0-511999", "1024000-1299999", "512000-1023999"), blocks);
                // Tears down inside the loop so the next mode gets a new host and service; nulling
                // controller stops the @After method from destroying it twice.
                tearDown();
                controller = null;
            }
        } finally {
            System.clearProperty("videob.dns.server");
        }
    }
}
