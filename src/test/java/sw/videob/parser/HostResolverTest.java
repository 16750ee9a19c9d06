package sw.videob.parser;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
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
        System.clearProperty("videob.dns.server");
    }

    @Test
    public void aRedirectIsFollowedOnceAndThenCached() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        AtomicInteger hits = new AtomicInteger();
        server.createContext("/clip", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:9/cdn/clip.mp4");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip";
            assertEquals("http://127.0.0.1:9/cdn/clip.mp4", HostResolver.followRedirect(url, false));
            assertEquals("http://127.0.0.1:9/cdn/clip.mp4", HostResolver.followRedirect(url, false));
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theDualPathLookupGivesTwoAddressesFromTheNameServer() throws Exception {
        try (LoopbackDnsServer dns = new LoopbackDnsServer("http.atlas.cdn.yimg.com", "10.9.8.1", "10.9.8.2")) {
            System.setProperty("videob.dns.server", dns.address());

            InetAddress[] addresses = YahooHandler.resolveAtlasAddresses("http.atlas.cdn.yimg.com", 2);

            HashSet<String> found = new HashSet<>();
            for (InetAddress a : addresses) {
                found.add(a.getHostAddress());
            }
            assertEquals(new HashSet<>(java.util.Arrays.asList("10.9.8.1", "10.9.8.2")), found);
        }
    }
}
