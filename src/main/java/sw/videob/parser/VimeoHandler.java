/*
 * Recognises player and media-CDN hosts for this service and builds JavaScript URL snippets that
 * route page video playback to window.INTERCEPT.startVimeoVideo. resolveVimeoIps resolves a media
 * host to two IPv4 addresses, asking a list of external name servers first, then the cached system
 * lookup, then fixed fallback addresses. It reads and writes the inherited host-keyed caches
 * hostLookupTimes and resolvedAddresses, the same ones YahooHandler.resolveAtlasAddresses uses, so
 * an entry stored by one can be returned by the other for the same host. extractVimeoClipId ties a
 * URI back to a clip id and falls back to the browser's web view when the URI carries none.
 */
package sw.videob.parser;

import android.net.Uri;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sw.videob.data.db.StreamFetcher;
import sw.videob.ui.BrowserActivity;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;

public final class VimeoHandler extends HostResolver {
	private static ConcurrentHashMap<String, String> shortVimeoLinksResolvedUrls = new ConcurrentHashMap<String, String>();
	
	/**
	 * Name servers queried in this order by resolveVimeoIps; the loop stops once two distinct
	 * addresses are collected.
	 */
	private static String[] akamaiHosts = new String[] {
		"n0g.akamai.net", 
		"n1g.akamai.net", 
		"n2g.akamai.net", 
		"n3g.akamai.net", 
		"n4g.akamai.net", 
		"n5g.akamai.net"
	};
	
	/**
	 * Literal addresses that fill result slots the lookups could not; getByName on a numeric
	 * literal only checks its format and does no DNS query.
	 */
	private static String[] vimeoFallbackIps = new String[] {
		"204.102.114.40", 
		"204.102.114.43"
	};
	
	/**
	 * Gates the diagnostic logging in resolveVimeoIps, which is written at error level.
	 */
	private static boolean debugEnabled = true;

	public static InetAddress[] resolveVimeoIps(String host) {
		InetAddress[] results = new InetAddress[2];
		
		Set<String> allIps = new HashSet<String>();
		
		// A fresh lookup runs when either cache lacks the host or the stored time is at least
		// cacheTimeoutMs old. Otherwise the stored array itself is returned, so all callers share
		// one instance.
		if (!hostLookupTimes.containsKey(host) 
				|| !resolvedAddresses.containsKey(host)
				|| System.currentTimeMillis() - hostLookupTimes.get(host) >= cacheTimeoutMs) {
			
			// query each Akamai server in turn until at least 2 IPs are found
			for (String akamaiHost : akamaiHosts) {
				Set<String> ips = NetworkUtils.resolveHosts(host, akamaiHost, false);			
				for (String ip : ips) {
					allIps.add(ip);
					if (debugEnabled) AppLogger.error(StreamFetcher.class, "Added IP " + ip + " for host " + "a1189.g.akamai.net" + " by server " + akamaiHost);
				}
				// Two or more distinct addresses end the search; a server that returns three still
				// leaves all three in the set.
				if (allIps.size() > 1) break;
			}
			
			// if fewer than 2 were found, add the results of the regular cached lookup
			if (allIps.size() < 2) {
				// Asks the cached system lookup for two addresses. The set drops any already
				// found, so this can still leave fewer than two.
				InetAddress[] localDnsIps = HostResolver.lookupIPv4WithCache(host, 2);
				for (int i = 0; i < localDnsIps.length; i++) {
		   			allIps.add(localDnsIps[i].getHostAddress());
		   		}
			}
	   		
			// build 2 results from the found IPs, topped up with the fallback IPs
	   		try {
		   		if (allIps.size() == 0) {
		   			results[0] = InetAddress.getByName(vimeoFallbackIps[0]);
			   		results[1] = InetAddress.getByName(vimeoFallbackIps[1]);
		   		} else if (allIps.size() == 1) {
		   			results[0] = InetAddress.getByName(allIps.iterator().next());
		   			// pick a second, different IP from the fallback list 
		   			for (String fallbackIp : vimeoFallbackIps) {
		   				if (allIps.contains(fallbackIp)) continue;
		   				results[1] = InetAddress.getByName(fallbackIp);
		   				break;
		   			}
		   		} else {
		   			// With two or more, the first two in HashSet iteration order are taken; that
		   			// order does not follow insertion order, and extra addresses are discarded.
		   			results[0] = InetAddress.getByName((String) allIps.toArray()[0]);
			   		results[1] = InetAddress.getByName((String) allIps.toArray()[1]);
			   	}
	   		} catch (Exception e) {
	   			if (debugEnabled) AppLogger.error(StreamFetcher.class, "Error constructing result array for Vimeo ips");
	   			// On any failure an empty array is returned and nothing is cached, so the next
	   			// call retries the whole lookup.
	   			return new InetAddress[0];
	   		}
	   		
	   		if (debugEnabled) AppLogger.error(StreamFetcher.class, "Vimeo IP 1 = "+results[0]);
			if (debugEnabled) AppLogger.error(StreamFetcher.class, "Vimeo IP 2 = "+results[1]);
			
			// Only a built two-address result reaches the cache, stamped with the current time.
			hostLookupTimes.put(host, System.currentTimeMillis());
			resolvedAddresses.put(host, results);
			
			return results;
		} else {
			if (debugEnabled) AppLogger.error(HostResolver.class, "Using cached lookup result for finding 2 IPs");
    		return resolvedAddresses.get(host);
    	}
	}
	
	/**
	 * Stubs out the document's fullscreen requests so they only log. It then replaces play and
	 * onclick on every video so both pause it and pass its src and the data-clip-id of its fourth
	 * ancestor to startVimeoVideo. videoCount persists across injections in the page's global
	 * scope. With more than one video the rewiring is skipped unless the count has grown: 3 videos
	 * then 3 again skips, 3 then 4 rewires all four, and a single video is rewired every time.
	 */
	public static String getFullscreenScript() {
        return "javascript:" +
                "   document.webkitRequestFullscreen = function() {" +
                "\t\twindow.INTERCEPT.log('webkitRequestFullscreen called');" +
                "   };" +
                "   document.requestFullscreen = function() {" +
                "\t\twindow.INTERCEPT.log('requestFullscreen called');" +
                "   };" +
                "   if (!videoCount) {" +
                "      var videoCount = 0;" +
                "   }" +
                "   outerBlock: " +
                "\tif (document.getElementsByTagName('video').length > 0) {" +
                "       var videos = document.getElementsByTagName('video'); " +
                "       if (videos.length != 1 && videos.length <= videoCount) {" +
                "          break outerBlock;" +
                "       }" +
                "       videoCount = videos.length; " +
                "       for (var i=0; i<videos.length; i++) {" +
				"           var video = videos[i];" +
				"       \tvideo.play = function() {" +
				"\t\t\t\tthis.autoplay=false; " +
				"\t\t\t\tthis.pause(); " +
				"\t\t\t\tvar videoId = this.parentNode.parentNode.parentNode.parentNode.getAttribute('data-clip-id');" +
                "       \t\t\twindow.INTERCEPT.log('Video played. Src = ' + this.src);" +
                "               window.INTERCEPT.startVimeoVideo(this.src, videoId); " +
				"\t\t\t};" +
				"       \tvideo.onclick = function(event) {" +
                "          \t\tevent.preventDefault(); " +
                "\t\t\t\tthis.autoplay=false; " +
				"\t\t\t\tthis.pause(); " +
                "\t\t\t\tvar videoId = this.parentNode.parentNode.parentNode.parentNode.getAttribute('data-clip-id');" +
                "       \t\t\twindow.INTERCEPT.log('Video clicked. Src = ' + this.src);" +
                "               window.INTERCEPT.startVimeoVideo(this.src, videoId); " +
				"\t\t\t};" +
				"\t\t}" +
				"\t} ";
    }
	
	/**
	 * Builds exactly the same script text as getFullscreenScript.
	 */
	public static String getVimeoVideoScript() {
        return "javascript:" +
                "   document.webkitRequestFullscreen = function() {" +
                "\t\twindow.INTERCEPT.log('webkitRequestFullscreen called');" +
                "   };" +
                "   document.requestFullscreen = function() {" +
                "\t\twindow.INTERCEPT.log('requestFullscreen called');" +
                "   };" +
                "   if (!videoCount) {" +
                "      var videoCount = 0;" +
                "   }" +
                "   outerBlock: " +
                "\tif (document.getElementsByTagName('video').length > 0) {" +
                "       var videos = document.getElementsByTagName('video'); " +
                "       if (videos.length != 1 && videos.length <= videoCount) {" +
                "          break outerBlock;" +
                "       }" +
                "       videoCount = videos.length; " +
                "       for (var i=0; i<videos.length; i++) {" +
				"           var video = videos[i];" +
				"       \tvideo.play = function() {" +
				"\t\t\t\tthis.autoplay=false; " +
				"\t\t\t\tthis.pause(); " +
				"\t\t\t\tvar videoId = this.parentNode.parentNode.parentNode.parentNode.getAttribute('data-clip-id');" +
                "       \t\t\twindow.INTERCEPT.log('Video played. Src = ' + this.src);" +
                "               window.INTERCEPT.startVimeoVideo(this.src, videoId); " +
				"\t\t\t};" +
				"       \tvideo.onclick = function(event) {" +
                "          \t\tevent.preventDefault(); " +
                "\t\t\t\tthis.autoplay=false; " +
				"\t\t\t\tthis.pause(); " +
                "\t\t\t\tvar videoId = this.parentNode.parentNode.parentNode.parentNode.getAttribute('data-clip-id');" +
                "       \t\t\twindow.INTERCEPT.log('Video clicked. Src = ' + this.src);" +
                "               window.INTERCEPT.startVimeoVideo(this.src, videoId); " +
				"\t\t\t};" +
				"\t\t}" +
				"\t} ";
	}
    
	@Override
	public final boolean matchesUri(String uri) {
		return matchesHost(uri);
	}
	
	@Override
	public final boolean matchesHost(String uri) {
		if (uri == null) return false;
		
		Uri parsedUri = Uri.parse(uri);
		
		if (parsedUri.getHost() == null) return false;
		// player.vimeo.com is matched case-insensitively; media hosts go through isVimeoHost.
		if (parsedUri.getHost().equalsIgnoreCase("player.vimeo.com")) return true;
		if (isVimeoHost(parsedUri.getHost())) return true;
		
		return false;
	}
	
	@Override
	public final String rewriteUri(String sourceUri, String pageUrl) {
		return sourceUri;
	}
	
	// returns clip id for Vimeo
	public static String extractVimeoClipId(String sourceUri) {
		// Patterns are tried in order and the first hit wins. "?clip_id=123&x=1" gives "123",
		// ".../m/456/extra" gives "456", and "?s=789_abc" gives "789" because the group stops at
		// the underscore.
		Pattern pattern = Pattern.compile("clip_id=([^&]+)");
        Matcher matcher = pattern.matcher(sourceUri);
        if (matcher.find()) {
        	return matcher.group(1);
		}
		pattern = Pattern.compile("vimeo\\.com/m/([^/]+)");
        matcher = pattern.matcher(sourceUri);
        if (matcher.find()) {
        	return matcher.group(1);
		}
		pattern = Pattern.compile("\\?s=([^_]+)");
        matcher = pattern.matcher(sourceUri);
        if (matcher.find()) {
        	return matcher.group(1);
		}
		// no id in the uri: use the one known to the browser's web view
		return BrowserActivity.getWebView().getPersonalizedUrl();
	}
	
	/**
	 * The two named hosts match case-insensitively, but the suffix tests are case-sensitive. A
	 * null host throws, so callers such as matchesHost check for null first.
	 */
	public static boolean isVimeoHost(String host) {
		if (host.equalsIgnoreCase("pdl.vimeocdn.com")
				|| host.equalsIgnoreCase("av.vimeo.com")
				|| host.endsWith("akamaihd.net")
				|| host.endsWith("vimeocdn.com")) return true;
		return false;
	}
}
