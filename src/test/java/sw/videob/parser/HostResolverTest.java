package sw.videob.parser;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sw.videob.util.LoopbackDnsServer;

@RunWith(RobolectricTestRunner.class)
public class HostResolverTest {

    @After
    public void clearServer() {
        // Removed after every test so the address of a closed loopback name server does not carry
        // into later tests.
        System.clearProperty("videob.dns.server");
    }

    @Test
    public void aRedirectIsFollowedOnceAndThenCached() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Counts requests so the test can show the second lookup never reached the server.
        AtomicInteger hits = new AtomicInteger();
        server.createContext("/clip", exchange -> {
            hits.incrementAndGet();
            // The target is only compared as a string, so nothing needs to answer on it.
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:9/cdn/clip.mp4");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip";
            assertEquals("http://127.0.0.1:9/cdn/clip.mp4", HostResolver.followRedirect(url, false));
            assertEquals("http://127.0.0.1:9/cdn/clip.mp4", HostResolver.followRedirect(url, false));
            // Two lookups and one hit: the second answer came from the cache.
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theEmbedPageFetchGivesUpWhenTheServerNeverAnswers() throws Exception {
        // the embed page is asked of the input's host on the default port
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.21"), 80), 0);
        // Keeps the /embed handler blocked until the finally block releases it, so that request
        // gets no answer while the resolver waits.
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/video", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/embed", exchange -> {
            try {
                // An interrupt is swallowed, and the exchange is closed either way.
                release.await();
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        server.start();
        // The call runs on its own thread so its wait can be bounded: if it hangs, get throws a
        // TimeoutException after 20 seconds and the test fails.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        try {
            String uri = "http://127.0.0.21/video/x2ab";
            Future<String> result = caller.submit(() -> DailymotionResolver.followRedirectChain(null, uri, true));
            // Giving up is expected to hand back the input URI unchanged.
            assertEquals(uri, result.get(20, TimeUnit.SECONDS));
        } finally {
            // The handler is released before the server stops so its thread can return, and
            // shutdownNow interrupts the caller if it is still running.
            release.countDown();
            caller.shutdownNow();
            server.stop(0);
        }
    }

    @Test
    public void theDualPathLookupGivesTwoAddressesFromTheNameServer() throws Exception {
        try (LoopbackDnsServer dns = new LoopbackDnsServer("http.atlas.cdn.yimg.com", "10.9.8.1", "10.9.8.2")) {
            System.setProperty("videob.dns.server", dns.address());

            // Two addresses are asked for, and they are compared as a set so their order does not
            // matter.
            InetAddress[] addresses = YahooHandler.resolveAtlasAddresses("http.atlas.cdn.yimg.com", 2);

            HashSet<String> found = new HashSet<>();
            for (InetAddress a : addresses) {
                found.add(a.getHostAddress());
            }
            assertEquals(new HashSet<>(java.util.Arrays.asList("10.9.8.1", "10.9.8.2")), found);
        }
    }
}
