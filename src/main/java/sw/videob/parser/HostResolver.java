package sw.videob.parser;

import android.net.Uri;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.xbill.DNS.Type;

import sw.videob.data.db.StreamFetcher;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;

/**
 * Base for the per-site resolvers. The two protected maps are static and shared by every subclass,
 * and FootprintResolver reads and writes them under the same host keys as lookupIPv4WithCache.
 */
public abstract class HostResolver {
    private static boolean initialized = false;
    /**
     * Maps a url to its new location on some CDN. The old url is its key, the
     * new location is its value.
     */
    private static ConcurrentMap<String, String> redirectCache = new ConcurrentHashMap<String, String>();

    // known open public dns servers, queried when the system lookup finds
    // too few addresses
    private static String[] publicDnsServers = { "216.146.35.35",
            "209.244.0.3", "156.154.70.1", "8.8.8.8", "208.67.222.222" };

    private static String[] publicDnsServersIpv6 = { "2001:4860:4860::8844",
            "2001:4860:4860::8888", "2620:0:ccc::2", "2620:0:ccd::2" };

    // maps a host to its last lookup time(in milliseconds). This is essential
    // for caching resolved addresses
    protected static Map<String, Long> hostLookupTimes = new HashMap<String, Long>();

    // maps a host to its last resolved addresses. This is essential for
    // caching.
    protected static Map<String, InetAddress[]> resolvedAddresses = new HashMap<String, InetAddress[]>();

    // how long resolved addresses are cached (in milliseconds)
    protected static long cacheTimeoutMs = 600000; // 10 mins

    /**
     * ResolverChain calls this with a full uri from resolveUri and with a bare host string from
     * anyMatchesHost.
     */
    public abstract boolean matchesHost(String uri);

    public abstract boolean matchesUri(String uri);

    /**
     * ResolverChain.resolveUri passes its pageUrl as the second argument.
     */
    public abstract String rewriteUri(String uri, String pageUrl);

    /**
     * Follows redirect to next url.
     */

    public static String followRedirect(String url, boolean noCache) {
        // A cached location is returned without any request and without an age check, so entries
        // stay until the process ends unless noCache is set.
        if (redirectCache.containsKey(url) && !noCache) {
            return redirectCache.get(url);
        }

        // The host is read before rewriting, so the Host header can name the real site while the
        // connection goes to the IP.
        String directHost = Uri.parse(url).getHost();
        String directUri = toDirectIPv4Uri(url);

        HttpClient httpClient = new DefaultHttpClient();

        BasicHttpContext localContext = new BasicHttpContext();
        // don't automatically handle redirects.
        HttpParams params = new BasicHttpParams();
        // Redirects are turned off so the Location header of the first response can be read. If
        // they were on, the client would follow the redirect and the header would not be available
        // here.
        params.setParameter("http.protocol.handle-redirects", false);
        HttpConnectionParams.setConnectionTimeout(params,
                StreamFetcher.connectTimeout);
        HttpConnectionParams.setSoTimeout(params, StreamFetcher.soTimeout);

        HttpProtocolParams.setUserAgent(params,
                "stagefright/1.1 (Linux;Android 2.3.6)");

        HttpGet httpGet = new HttpGet(directUri);
        // The request line holds an IP, so servers that route by virtual host need this header to
        // find the site.
        httpGet.setHeader("Host", directHost);
        httpGet.setParams(params);

        HttpResponse res;
        try {
            // On any failure the input url is returned and nothing is cached, so the next call
            // tries again.
            res = httpClient.execute(httpGet, localContext);
        } catch (ClientProtocolException e) {
            return url;
        } catch (IOException e) {
            // url is already our source url, just return it.
            return url;
        }

        // Only the first hop is read. HttpClient matches header names case-insensitively, so
        // "Location" is found too.
        Header redirectHeader = res.getFirstHeader("location");
        httpClient.getConnectionManager().shutdown();

        if (redirectHeader != null) {
            redirectCache.put(url, redirectHeader.getValue());
            return redirectHeader.getValue();
        } else {
            return url;
        }
    }

    /**
     * Looks up the ip(s) for the given host, using cached results while they
     * are fresh. If <code>minTargetAddresses</code> addresses are found, the
     * lookup stops. If the system lookup finds too few, we manually send
     * requests to a list of known public dns servers.
     * 
     * @param host
     *            The host to lookup
     * @param minTargetAddresses
     *            The amount of addresses to search for
     * @return the resolved addresses
     */
    public static InetAddress[] lookupIPv4WithCache(final String host,
            int minTargetAddresses) {
        // Hosts with this suffix need only one address, whatever count the caller asked for.
        if (host.endsWith("googlevideo.com")) {
            minTargetAddresses = 1;
        }
        if (!hostLookupTimes.containsKey(host)
                || !resolvedAddresses.containsKey(host)
                || resolvedAddresses.get(host).length < minTargetAddresses
                || host.equals("www.dailymotion.com")
                || System.currentTimeMillis() - hostLookupTimes.get(host) >= cacheTimeoutMs) {

            Set<String> resolvedHosts = queryIPv4Addresses(
                    host, minTargetAddresses);
            InetAddress[] returnArray = new InetAddress[resolvedHosts.size()];
            Object[] ips = resolvedHosts.toArray();
            for (int i = 0; i < ips.length; i++) {
                try {
                    returnArray[i] = InetAddress.getByName((String) ips[i]);
                } catch (Exception e) {
                    AppLogger
                            .error(HostResolver.class,
                                    "Error constructing result array for lookupIPv4WithCache");
                }
            }

            // The result is stored even when it holds fewer than minTargetAddresses. Such an entry
            // fails the length check on the next call, so it is queried again rather than served.
            hostLookupTimes.put(host,
                    System.currentTimeMillis());
            resolvedAddresses.put(host, returnArray);
            return returnArray;
        } else {
            return resolvedAddresses.get(host);
        }
    }

    /**
     * Tries to lookup at least <code>minTargetIps</code> IPs for the given host
     * in this returned set. First we ask the system, then we fire our own
     * lookup requests against a list of publicDnsServers and return a set of
     * distinct IPs.
     **/
    private static Set<String> queryIPv4Addresses(String host,
            int minTargetIps) {
        Set<String> resultSet = new HashSet<String>();
        try {
            // The system resolver is asked first. Only IPv4 results are kept, and the loop stops
            // as soon as the minimum is reached.
            InetAddress[] hostIps = InetAddress.getAllByName(host);
            for (int i = 0; i < hostIps.length; i++) {
                if (hostIps[i] instanceof Inet4Address) {
                    resultSet.add(hostIps[i].getHostAddress());
                    if (resultSet.size() >= minTargetIps) {
                        return resultSet;
                    }
                }
            }
        } catch (UnknownHostException uhe) {
            // looks like the first attempt to resolve with the default dns sever
            // failed. We move on and try our own searches with our list of publicDnsServers
            AppLogger.error(HostResolver.class,
                    "Failed to perform default dns look up for IPv4 addresses: "
                            + uhe.getMessage());
        }
        if (resultSet.size() < minTargetIps) {
            // Servers are tried in listed order. The set drops duplicates, so an address returned
            // by several sources counts once. For example, with a minimum of 2, where the system
            // gives A and the first server gives A and B, the method returns after the first
            // server.
            for (String nameserver : publicDnsServers) {
                Set<String> resolvedIps = NetworkUtils.resolveHosts(host,
                        nameserver, false);
                for (String ip : resolvedIps) {
                    resultSet.add(ip);
                }
                if (resultSet.size() >= minTargetIps) {
                    return resultSet;
                }
            }
            // This can be fewer than minTargetIps, or empty when every source fails.
            return resultSet;
        } else {
            return resultSet;
        }
    }

    /**
     * Returns source string with the host in the given uri string replaced with
     * its IP address.
     * 
     * @param uriString
     * @return the uri with the host replaced, or the given uri if the host
     *         could not be resolved
     */
    public static String toDirectIPv4Uri(String uriString) {
        String resultUri = uriString;

        try {
            Uri uri = Uri.parse(uriString);
            String host = uri.getHost();

            // A uri without a host makes this lookup throw, and the catch below then returns the
            // input unchanged.
            InetAddress[] ips = lookupIPv4WithCache(host, 1);

            if (ips.length > 0) {
                // This is the first element in HashSet iteration order, not the resolver's order.
                String newIpHost = ips[0].getHostAddress();
                // Only the first occurrence, the authority's, is swapped; the path and query keep
                // any copy of the host text.
                resultUri = uriString.replaceFirst(Pattern.quote(host), newIpHost);
            }
        } catch (Exception e) {
            AppLogger.error(HostResolver.class, "Failed to obtain direct IPv4 uri: " + e.getMessage());
        }
        return resultUri;
    }

    /**
     * Replaces the host in the given uri string with its bracketed IPv6
     * address, asked (AAAA) from the public IPv6 dns servers in turn. Returns
     * null when no IPv6 address is found, or the given string when the uri
     * fails to parse.
     * 
     * @param uriString
     * @return
     */
    public static String toDirectIPv6Uri(String uriString) {
        String resultUri = null;
        try {
            Uri uri = Uri.parse(uriString);
            String host = uri.getHost();

            Set<String> resolvedHosts = new HashSet<String>();
            for (int i = 0; i < publicDnsServersIpv6.length && resolvedHosts.isEmpty(); i++) {
                resolvedHosts = NetworkUtils.resolveHosts(host, publicDnsServersIpv6[i], false, Type.AAAA);
            }
            if (resolvedHosts.size() > 0) {
                String newIpHost = (String) resolvedHosts.toArray()[0];
                resultUri = uriString.replaceFirst(Pattern.quote(host), "[" + newIpHost + "]");
            }

        } catch (Exception e) {
            AppLogger.error(HostResolver.class, "Failed to obtain direct IPv6 uri: " + e.getMessage());
            resultUri = uriString;
        }
        return resultUri;
    }

}
