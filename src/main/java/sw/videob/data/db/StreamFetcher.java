/*
 * Fetches HTTP content through one shared, pooled Apache HttpClient: byte ranges copied into
 * caller buffers, HLS playlists as lists of lines, and content type and length as a Tag. configure
 * must run first, because it stores the service used for statistics and transfer mode and builds
 * the client. In the two opportunistic transfer modes, playlist and metadata fetches race two
 * threads against different addresses of one host while the Host header keeps the original name.
 * The first non-null result is published under a lock, and the waiting caller then aborts the
 * request still running. The redirects map sends an original URI to an address-based one for
 * downloadRange and for certificate checks, and every request is listed so cancelAllRequests can
 * abort it.
 */
package sw.videob.data.db;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import sw.videob.BoostService;
import sw.videob.data.MicroDownloader;
import sw.videob.parser.DailymotionResolver;
import sw.videob.parser.HostResolver;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;
import sw.videob.util.Tag;

/**
 * All state is static, so the whole process shares one client, one redirect table and one set of
 * in-flight requests, whatever thread calls in.
 */
public class StreamFetcher {
    public static boolean enabled = false;

    /**
     * Built by configure and replaced by each later call; it stays null until configure has run.
     */
    private static HttpClient httpClient;
    /**
     * Kept so that the next configure can shut down the pool it replaces.
     */
    private static ClientConnectionManager connectionManager;

    /**
     * Supplies the transfer statistics and the transfer mode; set by configure.
     */
    static BoostService service;

    /**
     * Every request in flight from any method, guarded by requestLock, so that cancelAllRequests
     * can reach each one.
     */
    private static ArrayList<HttpRequestBase> activeRequests = new ArrayList<HttpRequestBase>();
    /**
     * HEAD probes keyed by URI string, so fetchMetadata can abort whichever probe is still running
     * once a result is in; concurrent because probe threads write it while the caller iterates.
     */
    private static ConcurrentHashMap<String, HttpRequestBase> metadataRequests = new ConcurrentHashMap<String, HttpRequestBase>();
    /**
     * Playlist requests keyed by URI string, used the same way by fetchHlsPlaylist to abort the
     * slower of its two fetches.
     */
    private static ConcurrentHashMap<String, HttpRequestBase> hlsRequests = new ConcurrentHashMap<String, HttpRequestBase>();
    private static Object requestLock = new Object();

    /**
     * Read only inside configure, so a change takes effect at the next configure; the timeouts
     * below work the same way.
     */
    public static String userAgent = "stagefright/1.1 (Linux;Android 2.3.6)";

    /**
     * Connection timeout in milliseconds
     */
    public static int connectTimeout = 3 * 1000;

    /**
     * Socket timeout in milliseconds
     */
    public static int soTimeout = 3 * 1000;

    /**
     * Result slot shared by the two metadata threads: the first non-null Tag written under
     * metadataLock wins, and fetchMetadata resets it to null before each round.
     */
    static Tag metadata = null;
    static final Object metadataLock = new Object();
    /**
     * True while the primary metadata thread runs; together with the secondary flag it tells the
     * wait loop whether a result can still arrive.
     */
    static AtomicBoolean metadataFetching = new AtomicBoolean(false);
    static AtomicBoolean secondaryMetadataFetching = new AtomicBoolean(false);

    /**
     * Playlist result slot shared by the two HLS threads, reset and filled under hlsLock the same
     * way as metadata.
     */
    static ArrayList<String> hlsPlaylist = null;
    static final Object hlsLock = new Object();
    static AtomicBoolean primaryHlsFetching = new AtomicBoolean(false);
    static AtomicBoolean secondaryHlsFetching = new AtomicBoolean(false);

    /**
     * Maps an original URI string to the URI that is actually requested. downloadRange reads it to
     * reroute ranges, and the hostname verifier reads it to check a certificate against the
     * original host.
     */
    private static Map<String, String> redirects = new ConcurrentHashMap<String, String>();

    // Requests may target a resolved address (a redirect); the certificate is then matched against
    // the host of the uri that was redirected there.
    private static final X509HostnameVerifier hostnameVerifier = new AbstractVerifier() {
        // First tries the connected host with non-strict subdomain matching. On failure it looks
        // for an entry whose target host equals this host and checks the certificate against the
        // host of that entry's source instead; for example, a connection to an address-form target
        // passes if the certificate fits the name it was mapped from. Only the first matching
        // entry is tried, and with no match the original exception is rethrown.
        public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            try {
                verify(host, cns, subjectAlts, false);
            } catch (SSLException e) {
                for (Map.Entry<String, String> redirect : redirects.entrySet()) {
                    if (host.equalsIgnoreCase(Uri.parse(redirect.getValue()).getHost())) {
                        verify(Uri.parse(redirect.getKey()).getHost(), cns, subjectAlts, false);
                        return;
                    }
                }
                throw e;
            }
        }
    };

    /**
     * Performs bytes range download and blocks while data is received, up to
     * numBytes. Range values are inclusive.
     *
     * @param uri       the URI
     * @param start     the start position
     * @param end       the end position
     * @param buffer    buffer for saving data
     * @param offset    the position in the buffer where the data is written
     * @param networkType the network the range is fetched over, for the statistics (1 mobile, 2 Wi-Fi)
     * @return the number of bytes read
     */
    public static int downloadRange(Uri uri, long start, long end, byte[] buffer, int offset, int networkType) {
        String hostName = null;

        // resolve hosts that redirect to the real download location
        if (uri.getHost().equalsIgnoreCase("player.vimeo.com")) {
            // For the matched hosts the URI is replaced by the final location from the resolver
            // before the redirect table is consulted.
            String realLocation = HostResolver.followRedirect(uri.toString(), false);
            uri = Uri.parse(realLocation);
        } else if (uri.getHost().contains("vl.mccont.com")) {
            String realLocation = HostResolver.followRedirect(uri.toString(), false);
            uri = Uri.parse(realLocation);
        } else if (uri.toString().contains("www.dailymotion.com/cdn")) {
            // This resolver follows a chain of redirects and needs the service.
            String realLocation = DailymotionResolver.followRedirectChain(service, uri.toString(), false);
            uri = Uri.parse(realLocation);
        }
        // Taken before the redirect lookup, so the Host header names the site even when the
        // connection goes to a mapped address.
        hostName = uri.getHost();
        // A redirect registered for this exact URI string, for example by fetchMetadata in the
        // opportunistic modes, reroutes the request; hostName keeps the name from before the
        // lookup.
        if (StreamFetcher.redirects.containsKey(uri.toString())) {
            uri = Uri.parse(StreamFetcher.redirects.get(uri.toString()));
        }

        // Opens a statistics record for the requested length; the matching endDownloadRange in
        // finally reports the bytes really read, even after a failure. Bounds are inclusive: start
        // 100 and end 199 give 100 bytes.
        int downloadId = StreamFetcher.service.getStats().startDownloadRange(start, (int) (end - start + 1), networkType);

        // Counts the bytes stored; it is returned on every path, so a failure after some reads
        // still reports the partial count, and a failure before any read returns 0.
        int numBytes = 0;
        int count = 0;
        final HttpGet httpGet = new HttpGet(uri.toString());
        // The explicit Host header replaces the one taken from the URI, which matters when the URI
        // holds an address.
        httpGet.setHeader("Host", hostName);
        httpGet.setHeader("Range", "bytes=" + start + "-" + end);

        HttpEntity httpEntity = null;
        try {
            // Registering before execute lets cancelAllRequests abort this request from another
            // thread.
            synchronized (requestLock) {
                activeRequests.add(httpGet);
            }

            // A request already aborted surfaces as an IOException and goes to the generic
            // IOException branch below.
            if (httpGet.isAborted()) {
                throw new IOException("Request is aborted");
            }

            final HttpResponse httpResponse = httpClient.execute(httpGet);
            httpEntity = httpResponse.getEntity();

            // 416 means the server cannot serve this range; any status other than 200 or 206 is
            // also treated as failure.
            if (httpResponse.getStatusLine().getStatusCode() == 416) {
                StringBuilder sb = new StringBuilder();
                sb.append("Server could not find the requested range (").append(start).append(" - ").append(end)
                        .append("): ").append(httpResponse.getStatusLine().getReasonPhrase());
                AppLogger.error(StreamFetcher.class, sb.toString());
                throw new IOException("Server could not find the requested range");
            } else if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getStatusLine().getStatusCode() != 206) {
                StringBuilder sb = new StringBuilder();
                sb.append("Server could not satisfy our request (code ").append(httpResponse.getStatusLine().getStatusCode())
                        .append("): ").append(httpResponse.getStatusLine().getReasonPhrase());
                AppLogger.error(StreamFetcher.class, sb.toString());
                throw new IOException("Server could not satisfy our request");
            }

            if (httpEntity == null) {
                AppLogger.error(StreamFetcher.class, "Missing body in server response");

                throw new IOException("Missing body in server response");
            }

            // The caller's buffer must hold end - start + 1 bytes starting at offset, and the cast
            // to int requires that length to fit an int.
            final InputStream inputStream = httpEntity.getContent();
            int writePos = offset;

            // read may return fewer bytes than asked, so the loop runs until the range is complete
            // or the stream ends; each call asks only for the remainder, so nothing is written
            // past offset plus the range length. Example: a 1000-byte range read as 600 then 400
            // ends with numBytes 1000.
            while (numBytes < (int) (end - start + 1)) {
                count = inputStream.read(buffer, writePos, (int) (end - start + 1) - numBytes);
                // A stream that ends early leaves a short count rather than an error.
                if (count == -1) {
                    break;
                }
                writePos += count;
                numBytes += count;
            }
        } catch (IllegalStateException e) {
            // Every failure is logged and swallowed; callers learn of it only through a count
            // below the range length.
            StringBuilder sb = new StringBuilder();
            sb.append("Error while starting download ").append("IllegalStateException (").append(e.getMessage()).append(")");
            AppLogger.error(StreamFetcher.class, sb.toString());
        } catch (SocketTimeoutException ste) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error while starting download ").append("SocketTimeoutException (").append(ste.getMessage()).append(")");
            AppLogger.error(StreamFetcher.class, sb.toString());

        } catch (ConnectTimeoutException cte) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error while starting download ").append("ConnectTimeoutException (").append(cte.getMessage()).append(")");
            AppLogger.error(StreamFetcher.class, sb.toString());

        } catch (SocketException se) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error while starting download ").append("SocketException (").append(se.getMessage()).append(")");
            AppLogger.error(StreamFetcher.class, sb.toString());

        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error while starting download ").append("IOException (").append(e.getMessage()).append(")");
            AppLogger.error(StreamFetcher.class, sb.toString());

        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while starting download ").append("(").append(e.getMessage()).append(")");
            AppLogger.error(StreamFetcher.class, sb.toString());
        } finally {
            // Runs on success and failure alike, so every startDownloadRange is paired with an end
            // record.
            StreamFetcher.service.getStats().endDownloadRange(downloadId, start, numBytes, networkType);

            if (httpEntity != null) {
                try {
                    // Consuming the rest of the entity hands the connection back to the pool; with
                    // three connections in total, holding one would leave fewer for later
                    // requests.
                    httpEntity.consumeContent();
                } catch (IOException e) {
                }
            }

            synchronized (requestLock) {
                // Removed under the same lock as the add, since ArrayList does not synchronize
                // itself.
                activeRequests.remove(httpGet);
            }
        }

        return numBytes;
    }

    /**
     * Fetch the contents of a HLS playlist as an ArrayList<String> with each
     * line being a String element.
     *
     * @param uriString the playlist URI
     * @return the playlist lines, or null on failure
     */
    public static ArrayList<String> fetchHlsPlaylist(final String uriString) {
        // Each of the three null checks logs and returns null, the same value a failed fetch
        // returns.
        if (uriString == null) {
            AppLogger.error(StreamFetcher.class, "Error fetching HLS: uriString is null");
            return null;
        }

        Uri uri = Uri.parse(uriString);
        if (uri == null) {
            AppLogger.error(StreamFetcher.class, "Error fetching HLS: uri is null");

            return null;
        }

        final String hostName = uri.getHost();

        if (hostName == null) {
            AppLogger.error(StreamFetcher.class, "Error fetching HLS: hostName is null");

            return null;
        }

        // Drops entries left by an earlier call so the abort loop below reaches only this call's
        // requests.
        hlsRequests.clear();

        // both opportunistic modes use the secondary network as well
        if (StreamFetcher.service.getTransferManager().getMode() == MicroDownloader.BT_OPPORTUNISTIC
                || StreamFetcher.service.getTransferManager().getMode() == MicroDownloader.OPPORTUNISTIC_ONLY) {
            // Both fetches target addresses of the one host; when fewer than two addresses come
            // back, a single request on the name is made instead.
            final InetAddress[] addresses = HostResolver.lookupIPv4WithCache(hostName, 2);

            if (addresses.length < 2) {
                return requestHlsPlaylist(uri.toString(), hostName);
            } else {
                InetAddress primary = addresses[0];
                String primaryString = primary.getHostAddress();
                // Swapping the host name for the numeric address pins each thread to one server,
                // while requestHlsPlaylist restores the name through the Host header.
                final String primaryUrl = uri.toString().replace(hostName, primaryString);

                InetAddress secondary = addresses[1];
                String secondaryString = secondary.getHostAddress();
                final String secondaryUrl = uri.toString().replace(hostName, secondaryString);

                // Clears the previous playlist so the wait loop cannot return a stale one.
                synchronized (hlsLock) {
                    hlsPlaylist = null;
                }

                // Each flag is raised before its thread starts, so the wait loop cannot see both
                // false before either thread has begun.
                primaryHlsFetching.set(true);
                Thread fetchThread = new Thread(new Runnable() {
                    public void run() {
                        // fetch with default interface, then signal waiting threads with result
                        ArrayList<String> result = requestHlsPlaylist(primaryUrl, hostName);

                        // Only a non-null result is published; a failed thread just clears its
                        // flag and leaves the outcome to the other thread or to the end of
                        // waiting.
                        if (result != null) {
                            synchronized (hlsLock) {
                                hlsPlaylist = result;
                                hlsLock.notifyAll();
                            }
                        }
                        // Cleared after publishing, so once both flags are false nothing more will
                        // be written in this round.
                        primaryHlsFetching.set(false);
                    }

                });
                fetchThread.setName("Fetching HLS content using primary network thread");
                fetchThread.start();

                secondaryHlsFetching.set(true);
                fetchThread = new Thread(new Runnable() {
                    public void run() {
                        // The secondary fetch runs only if the URL passes isBracketedHost or
                        // requestHipriRoute succeeds for it; otherwise the flag is cleared at once
                        // and only the primary thread can supply a playlist.
                        if (NetworkUtils.isBracketedHost(secondaryUrl) || NetworkUtils.requestHipriRoute(StreamFetcher.service, secondaryUrl)) {
                            // fetch with secondary interface, then signal waiting threads with result
                            ArrayList<String> result = requestHlsPlaylist(secondaryUrl, hostName);
                            if (result != null) {
                                synchronized (hlsLock) {
                                    hlsPlaylist = result;
                                    hlsLock.notifyAll();
                                }
                            }
                            secondaryHlsFetching.set(false);
                        } else {
                            secondaryHlsFetching.set(false);
                        }

                    }
                });
                fetchThread.setName("Fetching HLS content using secondary network thread");
                fetchThread.start();

                // Each wait lasts at most one second, so the condition is rechecked even if the
                // notify came before the caller began waiting. The loop ends when a playlist is
                // published or both threads have finished; if both failed, null is returned.
                while (hlsPlaylist == null && (primaryHlsFetching.get() || secondaryHlsFetching.get())) {
                    synchronized (hlsLock) {
                        try {
                            hlsLock.wait(1000);
                        } catch (InterruptedException e) {
                            AppLogger.error(StreamFetcher.class, "Interrupted while waiting for hls content fetch");
                        }
                    }
                }

                // The thread that lost the race may still be blocked in execute; aborting its
                // request ends that wait. A thread that already got its response has removed its
                // entry.
                for (HttpRequestBase request : hlsRequests.values()) {
                    request.abort();
                }

                primaryHlsFetching.set(false);
                secondaryHlsFetching.set(false);

                return hlsPlaylist;

            }
        } else {
            // Modes other than the two opportunistic ones make one request on the name as given.
            return requestHlsPlaylist(uri.toString(), hostName);
        }
    }

    /**
     * Fetches content type and length of the given URI, using the primary and,
     * if enabled, the secondary network at the same time.
     *
     * @param uri the URI
     * @return the metadata, or null if it could not be fetched
     */
    public static Tag fetchMetadata(Uri uri) {
        // A missing URI or host returns null at once, before any thread is started.
        if (uri == null || uri.getHost() == null) {
            AppLogger.error(StreamFetcher.class, "Error: Got null uri ...");
            return null;
        }

        // resolve hosts that redirect to the real download location
        if (uri.getHost().equalsIgnoreCase("player.vimeo.com")) {
            String realLocation = HostResolver.followRedirect(uri.toString(), false);
            uri = Uri.parse(realLocation);
        } else if (uri.getHost().contains("vl.mccont.com")) {
            String realLocation = HostResolver.followRedirect(uri.toString(), false);
            uri = Uri.parse(realLocation);
        } else if (uri.toString().contains("www.dailymotion.com/cdn")) {
            String realLocation = DailymotionResolver.followRedirectChain(StreamFetcher.service, uri.toString(), false);
            uri = Uri.parse(realLocation);
        }
        // Drops any redirect left for this URI by an earlier call, so downloadRange uses the plain
        // URI unless the primary thread registers a new mapping below.
        StreamFetcher.redirects.remove(uri.toString());

        final String host = uri.getHost();

        // Cleared before the threads start so the wait loop cannot return a Tag from an earlier
        // call.
        synchronized (metadataLock) {
            metadata = null;
        }

        metadataRequests.clear();

        // Raised on the caller's thread before the primary thread starts, so the wait loop sees it
        // true.
        metadataFetching.set(true);

        final String uriText = uri.toString();

        Thread fetchThread = new Thread(new Runnable() {
            public void run() {
                AppLogger.error(StreamFetcher.class, "Fetching metadata using primary network.");

                Tag result = null;

                if (StreamFetcher.service.getTransferManager().getMode() == MicroDownloader.BT_OPPORTUNISTIC
                        || StreamFetcher.service.getTransferManager().getMode() == MicroDownloader.OPPORTUNISTIC_ONLY) {
                    // In the opportunistic modes the primary probe goes to a direct IPv4 form of
                    // the URI, and the mapping is registered so later downloadRange calls reach
                    // the same address with the original Host header.
                    String primaryUrl = HostResolver.toDirectIPv4Uri(uriText);
                    addRedirect(uriText, primaryUrl);

                    result = probeMetadata(primaryUrl, host);
                } else {
                    result = probeMetadata(uriText, host);
                }

                // Publishes only a non-null Tag and wakes the caller; the flag is cleared
                // afterwards either way.
                if (result != null) {
                    synchronized (metadataLock) {
                        metadata = result;

                        metadataLock.notifyAll();
                    }
                }

                metadataFetching.set(false);
            }
        });
        fetchThread.setName("Fetching metadata using primary network thread");
        fetchThread.start();

        // The secondary probe exists only in the opportunistic modes; otherwise its flag is still
        // false from the end of the previous call or from start-up, and only the primary thread
        // feeds the wait loop.
        if (StreamFetcher.service.getTransferManager().getMode() == MicroDownloader.BT_OPPORTUNISTIC
                || StreamFetcher.service.getTransferManager().getMode() == MicroDownloader.OPPORTUNISTIC_ONLY) {
            secondaryMetadataFetching.set(true);
            fetchThread = new Thread(new Runnable() {
                public void run() {
                    String secondaryUrl = null;

                    // An IPv6 form of the URI is preferred; when toDirectIPv6Uri gives null the
                    // host's second IPv4 address is used, and with fewer than two addresses the
                    // thread ends without probing.
                    secondaryUrl = HostResolver.toDirectIPv6Uri(uriText);

                    if (secondaryUrl != null) {
                        AppLogger.error(StreamFetcher.class, "Detected IPv6 secondary network.");
                    } else {
                        // if ipv6 fails/unavailable, try next ipv4 address
                        final InetAddress[] addresses = HostResolver.lookupIPv4WithCache(host, 2);

                        if (addresses.length < 2) {
                            secondaryMetadataFetching.set(false);
                            return;
                        } else {
                            InetAddress secondary = addresses[1];
                            String secondaryString = secondary.getHostAddress();
                            secondaryUrl = uriText.replace(host, secondaryString);
                        }
                    }

                    AppLogger.error(StreamFetcher.class, "Fetching metadata using secondary network.");
                    // Same gate as the secondary HLS fetch: without isBracketedHost or a granted
                    // requestHipriRoute, the flag is cleared and no probe is made.
                    if (NetworkUtils.isBracketedHost(secondaryUrl) || NetworkUtils.requestHipriRoute(StreamFetcher.service, secondaryUrl)) {
                        Tag result = probeMetadata(secondaryUrl, host);

                        if (result != null) {
                            synchronized (metadataLock) {
                                metadata = result;

                                metadataLock.notifyAll();
                            }
                        }

                        secondaryMetadataFetching.set(false);
                    } else {
                        secondaryMetadataFetching.set(false);
                    }
                }
            });
            fetchThread.setName("Fetching metadata using secondary network thread");
            fetchThread.start();
        }

        // Polls in one-second waits until a Tag is published or both probes have finished; the log
        // line runs after each wait, whether it was ended by notify or by the timeout.
        while (metadata == null && (metadataFetching.get() || secondaryMetadataFetching.get())) {
            synchronized (metadataLock) {
                try {
                    metadataLock.wait(1000);
                    AppLogger.error(StreamFetcher.class, "Sleeping waiting for metadata");
                } catch (InterruptedException e) {
                    AppLogger.error(StreamFetcher.class, "Interrupted while waiting for metadata fetch");
                }
            }
        }

        // Aborts any HEAD probe still in flight; a probe already in its GET fallback is listed
        // only in activeRequests, not in this map.
        for (HttpRequestBase request : metadataRequests.values()) {
            request.abort();
        }

        metadataFetching.set(false);
        secondaryMetadataFetching.set(false);

        AppLogger.error(StreamFetcher.class, "Done Fetching Metadata.");

        // null when both probes failed or no probe could run.
        return metadata;
    }

    /**
     * Aborts every registered request. activeRequests is walked under requestLock so no add or
     * remove interleaves, and the two maps are concurrent. An aborted request makes its execute or
     * read throw, which each fetch method logs and turns into its failure result.
     */
    public static void cancelAllRequests() {
        synchronized (requestLock) {
            for (HttpRequestBase request : activeRequests) {
                request.abort();
            }
        }

        for (HttpRequestBase request : metadataRequests.values()) {
            request.abort();
        }

        for (HttpRequestBase request : hlsRequests.values()) {
            request.abort();
        }
    }

    /**
     * Null arguments are ignored, since a ConcurrentHashMap rejects null keys and values; a second
     * call for the same source replaces its target.
     */
    public static void addRedirect(String from, String to) {
        if (from == null || to == null) {
            return;
        }

        redirects.put(from, to);
    }

    /**
     * Must run before any fetch, since it sets the service and builds the shared client. Calling
     * it again replaces the client and the pool and shuts the old pool down, closing its
     * connections, including those of requests still running.
     */
    public static void configure(BoostService service) {
        StreamFetcher.service = service;

        // shutdown the previous connection manager
        if (connectionManager != null) {
            connectionManager.shutdown();
        }

        // set parameters
        BasicHttpParams params = new BasicHttpParams();
        // Connect and read timeouts of 3 * 1000 = 3000 ms each, taken from the fields at this
        // moment.
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);

        // At most two connections per route and three in total; the racing threads target
        // different addresses and so use separate routes.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(2);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 3);

        // set and configure scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            // An empty key store of the default type, loaded from a null stream, is passed to the
            // socket factory; the custom hostname verifier is attached only on this path.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory factory = new PlatformTrustSSLSocketFactory(trustStore);
            factory.setHostnameVerifier(hostnameVerifier);
            schemeRegistry.register(new Scheme("https", factory, 443));
        } catch (Exception e) {
            // If building that factory throws, https falls back to the library's default socket
            // factory, which keeps its own hostname verifier and does not consult the redirect
            // table.
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        }

        // create connection manager
        StreamFetcher.connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

        // The thread-safe manager lets the racing threads and concurrent downloadRange callers
        // share this one client.
        StreamFetcher.httpClient = new DefaultHttpClient(connectionManager, params);
    }

    /**
     * Tries a HEAD request first, needing status 200 and a content-type header; a missing or
     * unparsable content-length leaves the length at 0. If the type or length is still missing, a
     * GET for bytes=0- supplies them from Content-Type and Content-Range. A Tag is built only when
     * a type and a positive length were both found, otherwise null.
     */
    static Tag probeMetadata(String uriString, String host) {
        HttpHead metaRequest;
        if (host.contains("googlevideo.com")) {
            Uri uri = Uri.parse(uriString);
            uriString.replace(uri.getHost(), host);
            metaRequest = new HttpHead(uriString);
        } else {
            metaRequest = new HttpHead(uriString);
        }

        // host is the original name, so the Host header stays right when uriString holds an
        // address.
        metaRequest.setHeader("Host", host);
        String contentType = null;
        long contentLength = 0;
        try {
            synchronized (requestLock) {
                activeRequests.add(metaRequest);
            }

            if (metaRequest.isAborted()) {
                throw new IOException("Request is aborted");
            }
            // Registered by URI so fetchMetadata can abort the probe that lost the race; removed
            // as soon as execute returns.
            metadataRequests.put(uriString.toString(), metaRequest);

            final HttpResponse metaResponse = httpClient.execute(metaRequest);
            metadataRequests.remove(uriString.toString());

            boolean success = true;
            // Any reply other than 200, 206 included, sends the method on to the GET fallback.
            if (metaResponse.getStatusLine().getStatusCode() != 200) {
                StringBuilder sb = new StringBuilder();
                sb.append("Server failed to deliver metadata, status line is: ").append(metaResponse.getStatusLine());
                AppLogger.error(StreamFetcher.class, sb.toString());
                success = false;
            }

            // get the content type
            if (success) {
                try {
                    // getFirstHeader returns null when the header is absent, so the resulting
                    // NullPointerException is caught here as an unknown type.
                    contentType = metaResponse.getFirstHeader("content-type").getValue();
                } catch (Exception e) {
                    AppLogger.error(StreamFetcher.class, "Content type is not known");
                    success = false;
                }
            }

            // get the content length
            if (success) {
                try {
                    contentLength = Long.parseLong(metaResponse.getFirstHeader("content-length").getValue());
                } catch (Exception e) {
                    AppLogger.error(StreamFetcher.class, "Video length is not known");
                    contentLength = 0;
                }
            }

        } catch (IllegalStateException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while fetching metadata ").append("IllegalStateException: ").append(e.getMessage());
            AppLogger.error(StreamFetcher.class, sb.toString());
        } catch (SocketTimeoutException ste) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while fetching metadata ").append("SocketTimeoutException: ").append(ste.getMessage());
            AppLogger.error(StreamFetcher.class, sb.toString());
        } catch (ConnectTimeoutException cte) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while fetching metadata ").append("ConnectTimeoutException: ").append(cte.getMessage());
            AppLogger.error(StreamFetcher.class, sb.toString());

        } catch (SocketException se) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while fetching metadata ").append("SocketException: ").append(se.getMessage());
            AppLogger.error(StreamFetcher.class, sb.toString());
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while fetching metadata ").append("IOException: ").append(e.getMessage());
            AppLogger.error(StreamFetcher.class, sb.toString());
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while fetching metadata ").append("Exception: ").append(e.getMessage());
            AppLogger.error(StreamFetcher.class, sb.toString());
        } finally {
            synchronized (requestLock) {
                activeRequests.remove(metaRequest);
            }
        }

        // if we failed to get contentLength or contentType, fall back to a
        // ranged GET request
        if (contentType == null || contentLength <= 0) {
            HttpGet getRequest = new HttpGet(uriString);

            getRequest.setHeader("Host", host);
            // An open-ended range asks for the resource from byte 0, so a partial reply states the
            // total size in Content-Range.
            getRequest.setHeader("Range", "bytes=0-");
            try {
                synchronized (requestLock) {
                    activeRequests.add(getRequest);
                }

                if (getRequest.isAborted()) {
                    throw new IOException("Request is aborted");
                }

                final HttpResponse getResponse = httpClient.execute(getRequest);

                // Accepts 200 or 206; a 200 reply without Content-Range leaves the length unknown.
                if (getResponse.getStatusLine().getStatusCode() != 200 && getResponse.getStatusLine().getStatusCode() != 206) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Server could not satisfy our request (code ").append(getResponse.getStatusLine().getStatusCode())
                            .append("): ").append(getResponse.getStatusLine().getReasonPhrase());
                    AppLogger.error(StreamFetcher.class, sb.toString());

                    throw new IOException("Server could not satisfy our request");
                }

                if (getResponse.getFirstHeader("content-type") != null) {
                    contentType = getResponse.getFirstHeader("content-type").getValue();
                } else {
                    AppLogger.error(StreamFetcher.class, "Content type is not known");
                }

                if (getResponse.getFirstHeader("content-range") != null) {
                    // Splitting on space, hyphen and slash turns "bytes 0-999/1000" into bytes, 0,
                    // 999, 1000; index 2 plus one gives 1000. That is the last byte position plus
                    // one, which equals the size because the request starts at byte 0.
                    String[] rangeHeader = getResponse.getFirstHeader("content-range").getValue().split("[ \\-/]");
                    try {
                        contentLength = Long.parseLong(rangeHeader[2]) + 1;
                    } catch (Exception e) {
                        AppLogger.error(StreamFetcher.class, "Unable to parse content length for range response");
                    }
                } else {
                    AppLogger.error(StreamFetcher.class, "No content range available");
                }

            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception while fetching metadata ").append("Exception: ").append(e.getMessage());
                AppLogger.error(StreamFetcher.class, sb.toString());
            } finally {
                // Aborting rather than consuming drops the body, which for an open-ended range can
                // be the whole resource, and frees the connection.
                getRequest.abort();
                synchronized (requestLock) {
                    activeRequests.remove(getRequest);
                }
            }
        }

        Tag metadataTag = null;
        // A type from HEAD is kept unless the GET supplies one, and a length from HEAD is replaced
        // only when Content-Range parses.
        if (contentType == null || contentLength <= 0) {
            AppLogger.error(StreamFetcher.class, "Unable to find metadata!");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Found metadata: ").append(contentType).append(":").append(contentLength);
            AppLogger.error(StreamFetcher.class, sb.toString());

            metadataTag = new Tag(contentLength, contentType);
        }

        return metadataTag;
    }

    /**
     * Makes at most two GET attempts, stops early when the thread is interrupted, and sleeps one
     * second after each failed attempt. Returns the body split into lines with their terminators
     * removed, or null.
     */
    static ArrayList<String> requestHlsPlaylist(final String uriString, final String hostName) {
        ArrayList<String> result = null;

        boolean requestSuccessful = false;

        int fetchAttempts = 0;
        while (requestSuccessful == false && !Thread.currentThread().isInterrupted() && fetchAttempts < 2) {
            fetchAttempts++;

            final HttpGet httpRequest = new HttpGet(uriString.toString());
            httpRequest.setHeader("Host", hostName);

            HttpEntity httpEntity = null;
            try {
                synchronized (requestLock) {
                    activeRequests.add(httpRequest);
                }

                final HttpResponse httpResponse;
                synchronized (requestLock) {
                    if (httpRequest.isAborted()) {
                        throw new IOException("Request is aborted");
                    }
                    // The aborted check and the map entry share requestLock with the
                    // activeRequests add.
                    hlsRequests.put(uriString.toString(), httpRequest);
                }

                httpResponse = httpClient.execute(httpRequest);
                // Removed right after execute, so the abort loop in fetchHlsPlaylist reaches only
                // requests still waiting for a response.
                hlsRequests.remove(uriString.toString());
                requestSuccessful = true;
                httpEntity = httpResponse.getEntity();

                // A reply other than 200 counts as a failed attempt and leads to the retry.
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Server failed to deliver HLS data, status line is: ").append(httpResponse.getStatusLine());
                    AppLogger.error(StreamFetcher.class, sb.toString());
                    requestSuccessful = false;
                }

                if (requestSuccessful) {
                    if (httpEntity == null) {
                        AppLogger.error(StreamFetcher.class, "Missing body in server response");

                        // A missing body ends all attempts at once with null, without a retry.
                        return null;
                    }

                    String line;
                    result = new ArrayList<String>();

                    final InputStream instream = httpEntity.getContent();
                    // Decodes with the platform default charset and keeps every line, blank ones
                    // and playlist tags included.
                    BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                    while ((line = in.readLine()) != null) {
                        result.add(line);
                    }
                }
            } catch (IllegalStateException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error while starting download ").append("IllegalStateException (").append(e.getMessage()).append(")");
                AppLogger.error(StreamFetcher.class, sb.toString());
            } catch (SocketTimeoutException ste) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error while starting download ").append("SocketTimeoutException (").append(ste.getMessage()).append(")");
                AppLogger.error(StreamFetcher.class, sb.toString());
            } catch (ConnectTimeoutException cte) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error while starting download ").append("ConnectTimeoutException (").append(cte.getMessage()).append(")");
                AppLogger.error(StreamFetcher.class, sb.toString());
            } catch (SocketException se) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error while starting download ").append("SocketException (").append(se.getMessage()).append(")");
                AppLogger.error(StreamFetcher.class, sb.toString());
            } catch (IOException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error while starting download ").append("IOException (").append(e.getMessage()).append(")");
                AppLogger.error(StreamFetcher.class, sb.toString());
            } finally {
                if (httpEntity != null) {
                    try {
                        // Consumes whatever is left so the connection returns to the pool.
                        httpEntity.consumeContent();
                    } catch (IOException e) {
                    }
                }
                synchronized (requestLock) {
                    activeRequests.remove(httpRequest);
                }
            }

            if (requestSuccessful == false) {
                try {
                    // One-second pause after a failed attempt; it also runs after the last
                    // attempt, just before the loop exits.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLogger.error(StreamFetcher.class, "Interrupted while sleeping between HLS fetching attempts");
                }
            }
        }
        return result;
    }
}
