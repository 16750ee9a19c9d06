/*
 * Mutable holder for one parsed proxy request: target URI plus optional inclusive byte range.
 */
package sw.videob;

import android.net.Uri;

final class ProxyRequest {
    Uri uri;
    boolean rangeRequested;
    long rangeStart;
    long rangeEnd;

    private ProxyRequest(VideoProxyServer server) {
    }

    ProxyRequest(VideoProxyServer server, byte unused) {
        this(server);
    }
}
