/*
 * Serves one local HTTP connection on its own thread. It reads the request line and headers,
 * decodes the path after the leading slash into a target URI and optional byte range, then answers
 * from the video cache. Paths ending in the HLS playlist or key suffixes are handed to the HLS
 * proxy and the socket is closed. The segment suffix queues segments and then falls through to
 * normal cache streaming. While streaming, the thread publishes rangeStart and position on the
 * shared server object. close() only sets a flag that is checked between chunks, so a cache read
 * or socket write already in progress finishes first.
 */
package sw.videob;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.discovery.HlsProxy;
import sw.videob.util.AppLogger;
import sw.videob.util.Tag;

class VideoProxyClient extends Thread {
    private VideoProxyServer server;
    private Socket socket = null;
    /**
     * Set by close() from another thread and polled by the streaming loop, so it is atomic to make
     * the change visible across threads.
     */
    private AtomicBoolean stopped;

    private VideoProxyClient(sw.videob.VideoProxyServer server, Socket socket) {
        super();
        this.server = server;
        // Naming the thread after the peer address tells concurrent connections apart in thread
        // dumps and logs.
        this.setName("VideoProxyClient " + socket.getRemoteSocketAddress());
        this.stopped = new AtomicBoolean(false);
        this.socket = socket;
    }

    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    VideoProxyClient(VideoProxyServer server, Socket socket, byte unused) {
        this(server, socket);
    }

    /**
     * Returns null, which makes run() answer 500, in these cases: the stream ends before a request
     * line, the path is empty or just "/", percent-decoding fails, or a Range header is malformed.
     * All headers up to the blank line or end of stream are read before the URI is parsed. Only a
     * header named exactly "Range" (case-sensitive) is examined. A later Range header overwrites
     * an earlier one.
     */
    private ProxyRequest readRequest() throws IOException {
        ProxyRequest request = new ProxyRequest(this.server, (byte)0);
        InputStream input = this.socket.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String requestLine = reader.readLine();
        if (requestLine != null) {
            while(true) {
                String headerLine = reader.readLine();
                if (headerLine == null || headerLine.equals("")) {
                    // End of headers: take the URI from the request line
                    String[] parts = requestLine.split(" ");
                    if (parts.length < 2) {
                        return null;
                    }

                    String path = parts[1];
                    if (path.length() <= 0) {
                        return null;
                    }

                    String encoded = path.substring(1);
                    if (encoded.length() == 0) {
                        return null;
                    }

                    String decoded;
                    try {
                        // URLDecoder also turns '+' into a space, so a literal plus in the target
                        // must arrive as %2B.
                        decoded = URLDecoder.decode(encoded, "UTF-8");
                    } catch (Exception e) {
                        return null;
                    }

                    request.uri = Uri.parse(decoded);
                    if (request.uri == null) {
                        AppLogger.error(VideoProxyClient.class, "Invalid URI: " + decoded);
                        request = null;
                    }
                    return request;
                }

                String name = "";
                String value = "";
                // Lines without a colon, or starting with one, leave name empty and are skipped.
                if (headerLine.indexOf(':') > 0) {
                    name = headerLine.substring(0, headerLine.indexOf(':'));
                    value = headerLine.substring(headerLine.indexOf(':') + 1).trim();
                }

                if (name.equals("Range")) {
                    if (!value.startsWith("bytes=")) {
                        AppLogger.error(VideoProxyClient.class, "Range type not supported: " + value);
                        return null;
                    }

                    request.rangeRequested = true;
                    // Everything after '=' is the range spec, and only the first '-' splits it. So
                    // "bytes=100-" gives start 100 and an open end, while a multi-range value like
                    // "0-9,20-" fails to parse its end.
                    String range = value.substring(value.indexOf('=') + 1);
                    if (range.indexOf('-') < 0) {
                        return null;
                    }
                    String start = range.substring(0, range.indexOf('-'));
                    String end = range.substring(range.indexOf('-') + 1);
                    // Suffix ranges such as "-500" have an empty start and are rejected.
                    if (start.length() == 0) {
                        return null;
                    }

                    try {
                        request.rangeStart = Long.parseLong(start);
                    } catch (NumberFormatException e) {
                        AppLogger.error(VideoProxyClient.class, "Invalid range: " + value);
                        return null;
                    }

                    if (end.length() != 0) {
                        try {
                            request.rangeEnd = Long.parseLong(end);
                        } catch (NumberFormatException e) {
                            AppLogger.error(VideoProxyClient.class, "Invalid range: " + value);
                            return null;
                        }
                    } else {
                        // Long.MAX_VALUE marks an open end. run() clamps it to the cached size, or
                        // answers 416 when no size is known.
                        request.rangeEnd = Long.MAX_VALUE;
                    }
                }
            }
        }

        return null;
    }


    public final void close() {
        this.stopped.set(true);
    }

    @Override
    public void run() {
        // Background priority lowers this thread's scheduling weight relative to foreground work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
            ProxyRequest request = this.readRequest();
            OutputStream out = this.socket.getOutputStream();
            if (request == null) {
                out.write("HTTP/1.1 500 Internal server error\r\n".getBytes());
                out.write("\r\n".getBytes());
                out.write("Invalid request\r\n".getBytes());
                this.socket.close();
            } else {
                String uriString = request.uri.toString();
                if (uriString.endsWith(".boostsdk_hls_playlist")) {
                    uriString = uriString.substring(0, uriString.indexOf(".boostsdk_hls_playlist"));
                    request.uri = Uri.parse(uriString);
                    this.server.service.getHlsProxy().relayPlaylist(uriString, out);
                    this.socket.close();
                    return;
                }

                if (uriString.endsWith(".boostsdk_hls_enc_key")) {
                    uriString = uriString.substring(0, uriString.indexOf(".boostsdk_hls_enc_key"));
                    request.uri = Uri.parse(uriString);
                    HlsProxy.relayEncryptionKey(uriString, out);
                    this.socket.close();
                    return;
                }

                // Segments are not relayed here. The HLS proxy is asked to queue them, and the
                // bytes are then served from the cache like any other URI, so this branch does not
                // return.
                if (uriString.endsWith(".boostsdk_hls_media_segment")) {
                    uriString = uriString.substring(0, uriString.indexOf(".boostsdk_hls_media_segment"));
                    request.uri = Uri.parse(uriString);
                    this.server.service.getHlsProxy().queueSegments(uriString);
                }

                Tag metadata = this.server.service.getVideoCache().fetchMetadata(request.uri);
                long length;
                if (metadata == null) {
                    AppLogger.error(VideoProxyServer.class, "Unable to find metadata");
                    out.write("HTTP/1.1 500 Internal server error\r\n".getBytes());
                    out.write("\r\n".getBytes());
                    out.write("URI metadata cannot be found\r\n".getBytes());
                    this.socket.close();
                } else {
                    if (request.rangeRequested) {
                        // A range gets 416 when start exceeds end, a bound is negative, or the
                        // cached size is unknown. Otherwise both bounds are clamped to size-1.
                        // With size 1000, "bytes=900-" becomes 900..999, and "bytes=1500-2000"
                        // clamps to 999..999, a single byte.
                        if (!(request.rangeStart > request.rangeEnd || request.rangeEnd < 0L || request.rangeStart < 0L || !metadata.hasSize())) {
                            if (metadata.hasSize()) {
                                request.rangeStart = Math.min(metadata.getSize() - 1L, request.rangeStart);
                                request.rangeEnd = Math.min(metadata.getSize() - 1L, request.rangeEnd);
                            }
                        } else {
                            AppLogger.error(VideoProxyServer.class, "Invalid bounds");
                            out.write("HTTP/1.1 416 Requested range not satisfiable\r\n".getBytes());
                            out.write("\r\n".getBytes());
                            this.socket.close();
                            return;
                        }
                    }

                    if (request.rangeRequested) {
                        out.write("HTTP/1.1 206 Partial content\r\n".getBytes());
                    } else {
                        out.write("HTTP/1.1 200 OK\r\n".getBytes());
                        out.write("Accept-Ranges: bytes\r\n".getBytes());
                    }

                    if (metadata.hasContentType()) {
                        out.write(("Content-Type: " + metadata.getContentType() + "\r\n").getBytes());
                    }

                    // Content-Length is the inclusive span for ranges and the full size otherwise,
                    // e.g. 900..999 writes Content-Length: 100.
                    if (metadata.hasSize() || request.rangeRequested && request.rangeEnd < Long.MAX_VALUE) {
                        long contentLength;
                        if (request.rangeRequested) {
                            contentLength = request.rangeEnd - request.rangeStart + 1L;
                        } else if (metadata.hasSize()) {
                            contentLength = metadata.getSize();
                        } else {
                            contentLength = 0L;
                        }

                        out.write(("Content-Length: " + contentLength + "\r\n").getBytes());
                    }

                    // length is the byte count the loop must deliver. Long.MAX_VALUE, when there
                    // is no range and no known size, means streaming continues until the cache
                    // stops returning data or close() is called.
                    if (request.rangeRequested) {
                        length = request.rangeEnd - request.rangeStart + 1L;
                    } else if (metadata.hasSize()) {
                        length = metadata.getSize();
                    } else {
                        length = Long.MAX_VALUE;
                    }

                    if (request.rangeRequested) {
                        // The end offset is recomputed as start+length-1, which equals rangeEnd,
                        // e.g. "bytes 900-999/1000".
                        out.write(("Content-Range: bytes " + request.rangeStart + "-" + (request.rangeStart + length - 1L) + "/" + metadata.getSize() + "\r\n").getBytes());
                    }

                    out.write("\r\n".getBytes());
                    // An interrupt during this pause ends the thread through the empty
                    // InterruptedException handler, and the finally block still closes the socket.
                    Thread.sleep(500L);
                    // Publishes on the shared server object where this response starts and,
                    // updated after every chunk, how far it has reached.
                    this.server.rangeStart = request.rangeStart;
                    this.server.position = request.rangeStart;
                    VideoCache cache = this.server.service.getVideoCache();
                    // 100 KiB per read; the chunk size below never exceeds this, so the int cast
                    // is bounded.
                    byte[] buffer = new byte[102400];
                    long sent = 0L;
                    int retries = 0;

                    while(!this.stopped.get()) {
                        // Each read asks for one buffer or the bytes still owed, whichever is
                        // smaller, with an inclusive end offset. For example, start 900, sent 0
                        // and length 100 give chunk 100 and read 900..999.
                        int chunk = (int)Math.min(buffer.length, length - sent);
                        int read = cache.readRange(request.uri, request.rangeStart + sent, chunk + (request.rangeStart + sent) - 1L, buffer, 0);
                        // A result of 0 or -1 from the cache counts as no data. Ten such reads in
                        // a row end the response, and any successful read resets the count.
                        if (read != 0 && read != -1) {
                            try {
                                out.write(buffer, 0, read);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                AppLogger.error(this.getClass(), "len: " + buffer.length + " read: " + read);
                                throw e;
                            }

                            sent = read + sent;
                            this.server.position = request.rangeStart + sent;
                            // Stops exactly when the owed count is reached; with length
                            // Long.MAX_VALUE this never matches.
                            if (sent == length) {
                                break;
                            }

                            retries = 0;
                            continue;
                        }

                        // Nothing read: give up after ten attempts in a row
                        retries++;
                        if (retries >= 10) {
                            break;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
        } catch (IOException e) {
            // Ordinary disconnects (peer reset or broken pipe, in both message forms) are not
            // logged; other I/O errors are.
            if (!"Connection reset by peer".equals(e.getMessage()) && !"Broken pipe".equals(e.getMessage()) && !"sendto failed: ECONNRESET (Connection reset by peer)".equals(e.getMessage()) && !"sendto failed: EPIPE (Broken pipe)".equals(e.getMessage())) {
                AppLogger.logException(VideoProxyServer.class, "Proxy client disconnected due to failure", e);
            }
        } finally {
            // Runs on every exit path. Closing a socket that an earlier branch already closed has
            // no effect.
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                }
            }

        }

    }
}
