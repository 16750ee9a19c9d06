/*
 * Serves a video of random bytes through the JDK's built-in HTTP server. The bytes are seeded by
 * the size, so two servers of the same size serve the same bytes. The constructor binds IPv4
 * loopback on a free port and, if asked, IPv6 loopback on that same port, retrying with a new port
 * when the second bind fails. serve answers HEAD, logs each GET, waits the configured delay, and
 * then sends either 416, or 206 with the requested bytes, or 200 with the whole video.
 */
package sw.videob.data;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The video host for tests: serves one generated video at /video.mp4 on 127.0.0.1 (and, when
 * asked, on [::1] at the same port) with HEAD and byte ranges ("bytes=a-b", "bytes=a-"), and
 * records every GET as "address start-end".
 */
public final class RangeVideoServer implements Closeable {
    public final byte[] video;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final List<String> gets = new ArrayList<String>();
    private final int port;
    /**
     * Volatile because the test thread sets it and handler threads read it.
     */
    private volatile long delayMs;

    public RangeVideoServer(int size, boolean ipv6) throws IOException {
        video = new byte[size];
        new Random(size).nextBytes(video);
        int bound = -1;
        // Attempts run from 0 to 20, 21 in all; the IOException is rethrown only when the last one
        // fails.
        for (int attempt = 0; bound < 0; attempt++) {
            HttpServer v4 = listen(InetAddress.getByName("127.0.0.1"), 0);
            try {
                // Port 0 lets the system choose a free port; the IPv6 server must take the same
                // port, so that url() reaches both addresses.
                if (ipv6) listen(InetAddress.getByName("::1"), v4.getAddress().getPort());
                bound = v4.getAddress().getPort();
            } catch (IOException taken) {
                v4.stop(0);
                // Removes the stopped IPv4 server, so close() only sees servers that are live.
                servers.clear();
                if (attempt == 20) throw taken;
            }
        }
        port = bound;
    }

    private HttpServer listen(InetAddress address, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/video.mp4", this::serve);
        server.start();
        servers.add(server);
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/video.mp4";
    }

    /** Delays each GET, so tests can act while blocks are in flight. */
    public void setDelay(long ms) {
        delayMs = ms;
    }

    public List<String> gets() {
        // Handler threads append to gets, so callers get a copy made under the lock.
        synchronized (gets) {
            return new ArrayList<String>(gets);
        }
    }

    /** Waits, at most 10 s, until a first GET has come in. */
    public void awaitFirstGet() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (gets().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(video.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        int start = 0;
        int end = video.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // The -1 limit keeps the trailing empty string, so "bytes=5-" splits into "5" and ""
            // and end stays at the last byte; an end past the video is cut down, so on 1000 bytes
            // "bytes=0-5000" serves 0-999.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) end = Math.min(end, Integer.parseInt(bounds[1]));
        }
        synchronized (gets) {
            // Logged before the delay and before the 416 check, so refused ranges and requests
            // still waiting also appear in gets.
            gets.add(exchange.getLocalAddress().getAddress().getHostAddress() + " " + start + "-" + end);
        }
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // For example "bytes=5000-5999" on a 1000-byte video gives start 5000 and end 999, which
        // is answered 416.
        if (start > end) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + video.length);
        }
        // The length passed is the exact byte count; for "bytes=0-999" that is 1000.
        exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(video, start, end - start + 1);
        } catch (IOException closed) {
            // the client aborted or the server is stopping
        }
    }

    /** Stops listening and drops open connections: the host dies. */
    @Override
    public void close() {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server without waiting for exchanges that are still open.
            server.stop(0);
        }
    }
}
