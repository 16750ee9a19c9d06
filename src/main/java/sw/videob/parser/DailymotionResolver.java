/*
 * Recognises a video site's page and cdn URIs, strips their auth query, and turns a cdn URI into a
 * playable stream location. resolveCdnUri picks one non-default IPv4 address for the site's host
 * and rewrites the cdn URI onto it. It then asks NetworkUtils for a high-priority route, reads a
 * stream URL from the embed page through fetchHardcodedStreamUri, and follows that URL's redirect
 * with followRedirectChain. Every request connects to a resolved IP with the Host header set to
 * the site's name, and Location answers are kept in a static map shared by all callers. The two
 * script builders return javascript: strings that call back into a page-side window.INTERCEPT
 * object.
 */
package sw.videob.parser;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import sw.videob.data.db.StreamFetcher;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;

public class DailymotionResolver extends HostResolver {
    public static String touchVideoPrefix = "touch.dailymotion.com/video/";
    public static String wwwVideoPrefix = "www.dailymotion.com/video/";
    public static String touchHostPrefix = "touch.dailymotion.com/";
    public static String wwwHostPrefix = "www.dailymotion.com/";
    public static String hashVideoPrefix = "#video/";
    public static String embedVideoPrefix = "www.dailymotion.com/embed/video";
    /**
     * Chosen on the first successful lookup in resolveCdnUri and reused by every later call in the
     * process; null means no address has been picked yet.
     */
    private static String cdnHostAddress = null;
    @SuppressWarnings("unused")
    private static boolean hostResolved = false;
    /**
     * Maps a requested uri to the Location value last returned for it; followRedirectChain reads
     * it only when noCache is false. It is separate from HostResolver's private map of the same
     * name.
     */
    private static ConcurrentMap<String, String> redirectCache = new ConcurrentHashMap<String, String>();

    @Override
    public final boolean matchesHost(String uri) {
        if (uri != null) {
            if (uri.contains("dailymotion.com/video")) return true;
            else if (uri.contains("www.dailymotion.com/cdn")) return true;
        }
        return false;
    }

    @Override
    public final boolean matchesUri(String uri) {
        if (uri != null) {
            if (uri.contains("dailymotion.com/video")) return true;
            else if (uri.contains("www.dailymotion.com/cdn")) return true;
        }
        return false;
    }

    @Override
    public final String rewriteUri(String uri, String pageUrl) {
        if (uri != null && uri.contains("www.dailymotion.com/cdn")) {
            // just cut off the original auth parameter
            int authIndex = uri.indexOf("?auth");
            if (authIndex < 0) {
                return uri;
            }
            return uri.substring(0, authIndex);
        } else
            return uri;
    }

    /**
     * The returned string hands the page body's HTML to INTERCEPT.openDailymotionIFrame and only
     * works where the page defines that object and method.
     */
    public static String getInterceptScript() {
        return "javascript:"
                + "window.INTERCEPT.openDailymotionIFrame(document.body.innerHTML); ";
    }

    /**
     * Unlike matchesHost, a null argument throws NullPointerException here.
     */
    public static boolean isCdnUri(String testUri) {
        if (testUri.contains("www.dailymotion.com/cdn")) return true;
        return false;
    }

    /**
     * If the page has a video element, the first one's play() and click handling are replaced.
     * Instead of playing in place, it is reloaded without autoplay, an iframe reload is requested,
     * and the body HTML goes to INTERCEPT.startDailymotionVideo. Pages with no video element are
     * left as they are.
     */
    public static String getVideoScript() {
        return "javascript:"
                + "\tif (document.getElementsByTagName('video').length > 0) {"
                + "       video = document.getElementsByTagName('video')[0];"
                + "       window.INTERCEPT.log('Video src = ' + video.src);"
                + "       video.play = function() {"
                + "\t\t\tvideo.autoplay = false;"
                + "            video.load();"
                + "      \t\twindow.INTERCEPT.log('Video played. Src = ' + video.src);"
                + "\t\t\twindow.INTERCEPT.reloadIframe();"
                + "            window.INTERCEPT.startDailymotionVideo(document.body.innerHTML); "
                + "\t\t};"
                + "       video.onclick = function(event) {"
                + "           event.preventDefault(); "
                + "\t\t\twindow.INTERCEPT.reloadIframe();"
                + "       \t\twindow.INTERCEPT.log('Video clicked. Src = ' + video.src);"
                + "           window.INTERCEPT.startDailymotionVideo(document.body.innerHTML);"
                + "\t\t};" + "\t} ";
    }

    public static String extractVideoId(String uri) {
        // The pattern is greedy: it returns everything after the first "video/", query included,
        // so "a/video/x7y?autoplay=1" gives "x7y?autoplay=1". It returns null when the text is
        // absent, and a null uri throws.
        Pattern uPattern = Pattern.compile("video/(.+)");
        Matcher uMatcher = uPattern.matcher(uri);
        if (uMatcher.find()) {
            return uMatcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Returns null unless four things hold: the uri holds the cdn text, the address lookup works,
     * the route request succeeds, and the redirect leads somewhere other than the scraped stream
     * URL.
     */
    public static String resolveCdnUri(Context context, String originalCdnUri) {
    	if (originalCdnUri != null && originalCdnUri.contains("www.dailymotion.com/cdn")) {
    		if (cdnHostAddress == null) {
    			Set<String> resolvedHosts = new HashSet<String>();
    			try {
    				// Asks for at least two IPv4 addresses. lookupIPv4WithCache always queries
    				// afresh for this host name instead of serving its cache.
    				InetAddress[] addresses = HostResolver.lookupIPv4WithCache(
    						"www.dailymotion.com", 2);
    				for (int i = 0; i < addresses.length; i++) {
    					resolvedHosts.add(addresses[i].getHostAddress());
    				}
    				// The system resolver's answer counts as the default address, which is avoided
    				// whenever there is another choice.
    				String defaultIP = InetAddress.getByName("www.dailymotion.com").getHostAddress();

    				if (resolvedHosts.size() == 0 || defaultIP == null)
    					return null;
                    // With one address, it is used even if it equals the default. With several,
                    // the default is removed and the first remaining element in HashSet order is
                    // taken, so {A, B} with default A gives B.
                    if (resolvedHosts.size() == 1) {
                        cdnHostAddress = resolvedHosts.iterator().next();
                    } else { // remove default ip from set and return one of the remaining addresses
                    	resolvedHosts.remove(defaultIP);
                        cdnHostAddress = resolvedHosts.iterator().next();
                    }
                } catch (Exception ue) {
                    // A failure returns null and leaves cdnHostAddress null, so the next call
                    // retries the lookup.
                    return null;
                }
            }
			// String.replace swaps every copy of the host text, in the path or query as well as in
			// the authority.
			String directCdnHostUri = originalCdnUri.replace(
					"www.dailymotion.com", cdnHostAddress);

			// request a route to the cdn host before fetching
			boolean hipriOk = NetworkUtils.requestHipriRoute(context,
					directCdnHostUri);
			// If the route request fails, nothing is fetched and null is returned.
			if (hipriOk) {
				// This call returns null on most failures and gives back its input when no video
				// id is found. followRedirectChain passes a null uri straight back, so that case
				// ends as null.
				String embedOrVideoUri = fetchHardcodedStreamUri(directCdnHostUri);
				String directRedirectedUri = followRedirectChain(context,
						embedOrVideoUri, true);
				// A result equal to its input means no redirect was found, which counts as
				// failure.
				if (directRedirectedUri != null
						&& !directRedirectedUri.equals(embedOrVideoUri)) {
					return directRedirectedUri;
				}
			}
		}
		return null;
	}

	/*
	 * Follows the redirect of the given uri, using a cached location unless
	 * noCache is set. If no Location header is returned, the hardcoded stream
	 * uri from the embed page is requested and its redirect is followed.
	 * 
	 * @param uri
	 * 
	 * @return redirected location uri, the given uri if no redirection
	 * happened
	 */
	public static String followRedirectChain(Context context, String uri,
			boolean noCache) {
		if (uri != null) {
			// Returns the cached Location only when one exists and the caller allows caching. A
			// null uri skips everything and comes back as null.
			if (redirectCache.containsKey(uri) && !noCache) {
				return redirectCache.get(uri);
			}

			// The connection goes to the first IPv4 address of the uri's host, while the original
			// uri stays the cache key.
			String directUri = toDirectIPv4Uri(uri);

			HttpClient httpClient = new DefaultHttpClient();

			// don't automatically handle redirects.
			HttpParams params = new BasicHttpParams();
			// Automatic redirect handling is off so the Location header can be read and returned
			// rather than followed.
			params.setParameter("http.protocol.handle-redirects", false);
			HttpConnectionParams.setConnectionTimeout(params,
					StreamFetcher.connectTimeout);
			HttpConnectionParams.setSoTimeout(params,
					StreamFetcher.soTimeout);

			HttpProtocolParams.setUserAgent(params,
					"Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/BuildID) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");

			HttpGet httpGet = new HttpGet(directUri);
			// Both requests here name the site in the Host header whatever host the uri had,
			// because the connection itself goes to a bare IP.
			httpGet.setHeader("Host", "www.dailymotion.com");
			httpGet.setParams(params);

			HttpResponse res;
			try {
				// Protocol and I/O failures both return the input uri, which resolveCdnUri reads
				// as no redirect.
				res = httpClient.execute(httpGet);
			} catch (ClientProtocolException e) {
				return uri;
			} catch (IOException e) {
				// url is already our source url, just return it.
				return uri;
			}
			Header[] allHeaders = res.getAllHeaders();
			Header redirectHeader = res.getFirstHeader("location");

			// One Location hop ends the chain; the value is cached under the original uri, not its
			// IP form.
			if (redirectHeader != null) {
				String redirectLocation = redirectHeader.getValue();
				redirectCache.put(uri, redirectHeader.getValue());
				return redirectHeader.getValue();
			} else {
				// no redirect, try the hardcoded stream uri
				String validatedHardcodedUri = fetchHardcodedStreamUri(uri);
				if (validatedHardcodedUri != null) {

					// now build uri using IP
					String dnDirectHardcodeUri = toDirectIPv4Uri(validatedHardcodedUri);

					HttpGet dnGet = new HttpGet(dnDirectHardcodeUri);
					dnGet.setHeader("Host", "www.dailymotion.com");
					dnGet.setParams(params);
					HttpResponse dnRes;
					try {
						dnRes = httpClient.execute(dnGet);
					} catch (ClientProtocolException e) {
						return uri;
					} catch (IOException e) {
						return uri;
					}

					Header[] dnHeaders = dnRes.getAllHeaders();
					Header dnRedirectHeader = dnRes.getFirstHeader("location");
					// If this second response has no Location either, the code falls through to
					// return the original uri.
					if (dnRedirectHeader != null) {
						redirectCache.put(uri, dnRedirectHeader.getValue());
						return dnRedirectHeader.getValue();
					}
				}
			}
		}
		return uri;
	}

    /**
     * Fetches the embed page for the video id found in embedUri and chooses one of its listed
     * stream URLs by the size token in embedUri.
     */
    private static String fetchHardcodedStreamUri(String embedUri) {
        // get video id from the uri
        Pattern uPattern = Pattern.compile("video/([^\\.]+)");
        Matcher uMatcher = uPattern.matcher(embedUri);
        if (uMatcher.find()) {
            String videoId = uMatcher.group(1);
            HttpClient httpClient = new DefaultHttpClient();

            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    StreamFetcher.connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, StreamFetcher.soTimeout);

            String mobileUserAgent = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/BuildID) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
            HttpProtocolParams.setUserAgent(httpParams, mobileUserAgent);

            String embedPageUri = "http://www.dailymotion.com/embed/video/" + videoId
                    + "?html=true";

            // replace host in embed url with original host from videoUri
            String videoUriHost = Uri.parse(embedUri).getHost();
            // Keeping embedUri's host means an IP-based uri sends the page request to that IP,
            // while the Host header still names the site.
            embedPageUri = embedPageUri.replace("www.dailymotion.com", videoUriHost);

            HttpGet httpGet = new HttpGet(embedPageUri);
            httpGet.setHeader("Host", "www.dailymotion.com");
            httpGet.setParams(httpParams);

            String returnUri = null;
            
            HttpResponse httpRes;
            
            try {
                httpRes = httpClient.execute(httpGet);
                StatusLine sl = httpRes.getStatusLine();

                int getContentResultCode = sl.getStatusCode();
                InputStream getContentInputStream = httpRes.getEntity()
                        .getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        getContentInputStream));
                StringBuilder sb = new StringBuilder();

                // readLine drops line breaks and lines are joined without a separator; the
                // patterns below only match within a quoted value.
                String line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    line = br.readLine();
                }

                // Each of the three patterns captures the quoted value after its key and turns
                // escaped "\/" into "/".
                Pattern pattern = Pattern
                        .compile("stream_h264_hq_url\":\"([^\"]+)");
                Matcher matcher = pattern.matcher(sb.toString());
                if (matcher.find()) {
                    String hardcodedHqUri = matcher.group(1);
                    hardcodedHqUri = hardcodedHqUri.replace("\\/", "/");
                    returnUri = hardcodedHqUri;
                }

                pattern = Pattern.compile("stream_h264_url\":\"([^\"]+)");
                matcher = pattern.matcher(sb.toString());
                String hardcodedSdUri = null;
                if (matcher.find()) {
                    hardcodedSdUri = matcher.group(1);
                    hardcodedSdUri = hardcodedSdUri.replace("\\/", "/");
                }

                pattern = Pattern.compile("stream_h264_ld_url\":\"([^\"]+)");
                matcher = pattern.matcher(sb.toString());
                String hardcodedLdUri = null;
                if (matcher.find()) {
                    hardcodedLdUri = matcher.group(1);
                    hardcodedLdUri = hardcodedLdUri.replace("\\/", "/");
                }

                // The size token chooses the stream: 848x480 keeps hq, 320x240 takes ld, 512x384
                // takes sd, and any other token yields null even when streams were found. A stream
                // missing from the page leaves null for its size.
                if (embedUri.contains("848x480")) {
                    // keep the hq uri
                } else if (embedUri.contains("320x240")) {
                    returnUri = hardcodedLdUri;
                } else if (embedUri.contains("512x384")) {
                    returnUri = hardcodedSdUri;
                } else {
                    returnUri = null;
                }
            } catch (Exception e) {
                // Any exception, such as a null entity or a read error, gives null.
                returnUri = null;
            }
            // The client is shut down on both the success and the failure path.
            httpClient.getConnectionManager().shutdown();
            if (returnUri != null) {
                // Moves the chosen stream URL onto embedUri's host, such as an IP, so the
                // follow-up request reaches the same address.
                returnUri = returnUri.replace("www.dailymotion.com",
                        videoUriHost);
            }
            AppLogger.error(DailymotionResolver.class, "Hardcoded un-validated redirection uri: " + returnUri);
            return returnUri;
        } else {
            // no video id found, return the uri unchanged
            return embedUri;
        }
    }
}
