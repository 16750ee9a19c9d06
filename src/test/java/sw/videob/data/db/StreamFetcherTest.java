package sw.videob.data.db;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import android.net.Uri;

import sw.videob.BoostService;
import sw.videob.data.RangeVideoServer;
import sw.videob.util.Tag;

/** The metadata fetch (size and content type) against video hosts on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StreamFetcherTest {

    @Test
    public void metadataComesFromHeadOrElseFromARangedGet() throws Exception {
        Robolectric.buildService(BoostService.class).create();
        RangeVideoServer withHead = new RangeVideoServer(1_000_000, false);
        // A host that refuses HEAD and answers "bytes=0-" with its content range only
        HttpServer noHead = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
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
            assertEquals(1_000_000, head.getKey());
            assertEquals("video/mp4", head.getLabel());
            // the first fetch's thread ends before the second fetch starts
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Fetching metadata")) {
                    thread.join();
                }
            }

            String url = "http://127.0.0.1:" + noHead.getAddress().getPort() + "/clip.webm";
            Tag ranged = StreamFetcher.fetchMetadata(Uri.parse(url));
            assertEquals(77777, ranged.getKey());
            assertEquals("video/webm", ranged.getLabel());
        } finally {
            withHead.close();
            noHead.stop(0);
        }
    }
}
