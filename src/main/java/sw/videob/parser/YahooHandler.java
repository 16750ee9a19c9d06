/*
 * Recognises media URIs on the atlas CDN host that carry a ps= marker plus x= or s=. It resolves
 * that host through its own name servers, topped up by the cached system lookup, and builds
 * JavaScript URL snippets that send matching video sources to window.INTERCEPT.startVideo.
 * resolveAtlasAddresses shares the inherited host-keyed caches with VimeoHandler.resolveVimeoIps.
 * extractYahooTitle turns the dash-separated slug at the end of a page URL into a title-cased
 * string and returns an empty string on any failure.
 */
package sw.videob.parser;

import android.net.Uri;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;

public class YahooHandler extends HostResolver {
	/**
	 * Compared by substring in both matchesHost and isAtlasUrl, so any host or URL containing it
	 * counts.
	 */
	private static String atlasHost = "http.atlas.cdn.yimg.com";
	/**
	 * Package-visible; tried in order by resolveAtlasAddresses until enough addresses are found.
	 */
	static String[] atlasNameServers = new String[] { "atlas.cdn.a03.yahoodns.net" };
	
	@Override
	public final boolean matchesUri(String uri) {
		return matchesHost(uri);
	}
	
	@Override
	public final boolean matchesHost(String uri) {
		if (uri == null) return false;
		
		Uri parsedUri = Uri.parse(uri);
		
		if (parsedUri.getHost() == null) return false;
		// The markers are searched for anywhere in the whole URI text, while the host test is a
		// substring test on the parsed host.
		if (uri.contains("ps=") 
				&& (uri.contains("x=") || uri.contains("s="))
				&& parsedUri.getHost().contains(atlasHost)) return true;
		
		return false;
	}
	
	@Override
	public final String rewriteUri(String sourceUri, String pageUrl) {
		return sourceUri;
	}
	
	/**
	 * Acts only when the first video's src carries all three markers. Then play pauses the video,
	 * hides its controls and hands the src to startVideo. A click does the same, or calls play
	 * instead if the src no longer has all three markers. Returns the same text as getVideoScript.
	 */
	public static String getIframeScript() {
		return "javascript:" +
				"\tif (document.getElementsByTagName('video').length > 0) {" +
				"       video = document.getElementsByTagName('video')[0];" +
				"       window.INTERCEPT.log('Video src = ' + video.src);" +
				"       if (video.src.indexOf('s=') > 0 && video.src.indexOf('ps=') > 0 && video.src.indexOf('x=') > 0) {" +
				"      \t  video.play = function() {" +
				"           if (this.src.indexOf('s=') > 0 && this.src.indexOf('ps=') > 0 && this.src.indexOf('x=') > 0) {" +
				"           \tthis.pause();" +
				"               this.controls = false;" +
				"       \t\t\twindow.INTERCEPT.log('Video played. Src = ' + this.src);" +
				"           \twindow.INTERCEPT.startVideo(this.src);" +
				"           }" +
				"\t\t  };" +
				"         video.onclick = function(event) {" +
				"           if (this.src.indexOf('s=') > 0 && this.src.indexOf('ps=') > 0 && this.src.indexOf('x=') > 0) { " +
				"\t           event.preventDefault();" +
				"               window.INTERCEPT.log('Video clicked. this.src = ' + this.src); " +
				"\t\t       window.INTERCEPT.startVideo(this.src);" +
				"           } else {" +
				"               this.play(); " +
				"           }" +
				"         }" +
				"       }" +
				"\t} ";
	}
	
	/**
	 * Builds the same script text as getIframeScript.
	 */
	public static String getVideoScript() {
		return "javascript:" +
				"\tif (document.getElementsByTagName('video').length > 0) {" +
				"       video = document.getElementsByTagName('video')[0];" +
				"       window.INTERCEPT.log('Video src = ' + video.src);" +
				"       if (video.src.indexOf('s=') > 0 && video.src.indexOf('ps=') > 0 && video.src.indexOf('x=') > 0) {" +
				"      \t  video.play = function() {" +
				"           if (this.src.indexOf('s=') > 0 && this.src.indexOf('ps=') > 0 && this.src.indexOf('x=') > 0) {" +
				"           \tthis.pause();" +
				"               this.controls = false;" +
				"       \t\t\twindow.INTERCEPT.log('Video played. Src = ' + this.src);" +
				"           \twindow.INTERCEPT.startVideo(this.src);" +
				"           }" +
				"\t\t  };" +
				"         video.onclick = function(event) {" +
				"           if (this.src.indexOf('s=') > 0 && this.src.indexOf('ps=') > 0 && this.src.indexOf('x=') > 0) { " +
				"\t           event.preventDefault();" +
				"               window.INTERCEPT.log('Video clicked. this.src = ' + this.src); " +
				"\t\t       window.INTERCEPT.startVideo(this.src);" +
				"           } else {" +
				"               this.play(); " +
				"           }" +
				"         }" +
				"       }" +
				"\t} ";
	}
	
	/**
	 * Looks up at least minAddresses addresses of an atlas host: first from the atlas name
	 * servers in atlasNameServers, then topped up by the cached system lookup. Like resolveVimeoIps,
	 * a result is reused until cacheTimeoutMs has passed; it may hold fewer addresses than asked
	 * for, and then it is not cached.
	 */
	public static InetAddress[] resolveAtlasAddresses(String host, int minAddresses) {
		// Unlike resolveVimeoIps, a cached entry must also hold at least minAddresses addresses; a
		// shorter one forces a new lookup even within the timeout.
		if (hostLookupTimes.containsKey(host)
				&& resolvedAddresses.containsKey(host)
				&& resolvedAddresses.get(host).length >= minAddresses
				&& System.currentTimeMillis() - hostLookupTimes.get(host) < cacheTimeoutMs) {
			return resolvedAddresses.get(host);
		}

		Set<String> allIps = new HashSet<String>();
		// Each server's answer is merged into the set, so an address returned by several servers
		// counts once.
		for (String nameServer : atlasNameServers) {
			allIps.addAll(NetworkUtils.resolveHosts(host, nameServer, false));
			if (allIps.size() >= minAddresses) break;
		}
		if (allIps.size() < minAddresses) {
			// Null slots from the system lookup are skipped, so the result never holds null
			// entries.
			InetAddress[] localDnsIps = HostResolver.lookupIPv4WithCache(host, minAddresses);
			for (int i = 0; i < localDnsIps.length; i++) {
				if (localDnsIps[i] != null) {
					allIps.add(localDnsIps[i].getHostAddress());
				}
			}
		}

		// Sized to what was found and not padded. Asking for 2 with only 1 found returns a
		// one-element array, which the check below keeps out of the cache.
		InetAddress[] results = new InetAddress[allIps.size()];
		int i = 0;
		try {
			for (String ip : allIps) {
				results[i++] = InetAddress.getByName(ip);
			}
		} catch (Exception e) {
			AppLogger.error(YahooHandler.class, "Error constructing result array for atlas ips");
			// A failure discards any partial results and caches nothing.
			return new InetAddress[0];
		}
		if (results.length >= minAddresses) {
			hostLookupTimes.put(host, System.currentTimeMillis());
			resolvedAddresses.put(host, results);
		}
		return results;
	}

	/**
	 * Substring test over the whole string; a null argument throws.
	 */
	public static boolean isAtlasUrl(String str){
		if(str.contains(atlasHost))
			return true;
		return false;
	}
	
	public static String extractYahooTitle(String browserUri) {
		String result = ""; //send an empty String
		
		if (browserUri == null || browserUri.length() == 0 || !browserUri.contains("screen.yahoo.com")) { 
			AppLogger.error(YahooHandler.class, "Invalid browserUri to extract Yahoo title");
			return result;
		}
		
		try {
			String[] parts = browserUri.split("/");
			String wordsStr = parts[parts.length - 1];
			String[] words = wordsStr.split("-");
	        
	        // The first and last kept words are capitalised before the loop, so they stay
	        // capitalised even when they are listed exceptions: "the-end-1" gives "The End".
	        String firstChar = words[0].charAt(0) + "";
	        words[0] = Character.toUpperCase(firstChar.charAt(0)) + words[0].substring(1);
	        // A segment with no dash makes this index -1; the exception is caught and the empty
	        // string is returned. An empty word, as from a double dash, fails the same way at
	        // charAt.
	        String lastWordFirstChar = words[words.length - 2].charAt(0) + "";
	        words[words.length - 2] = Character.toUpperCase(lastWordFirstChar.charAt(0)) + words[words.length - 2].substring(1);
	        
	        Set<String> wordExceptions = new HashSet<String>(); 
	        wordExceptions.addAll(Arrays.asList(
	        		"and", 
	        		"but",
	        		"or",
	        		"to",
	        		"at",
	        		"in",
	        		"with",
	        		
	        		"the",
	        		"a",
	        		"an",
	        		"for",
	        		"nor",
	        		"on",
	        		"from",
	        		"by",
	        		
	        		"so",
	        		"yet",
	        		
	        		"up",
	        		"off"
	        		));
	        
	        StringBuilder titleBuilder = new StringBuilder();
	        for (int i = 0; i < words.length - 1; i++) {
	        	String word = words[i];
	        	// Exceptions are matched exactly and case-sensitively, so only their lower-case
	        	// forms stay uncapitalised; every other word has its first character upper-cased.
	        	if (wordExceptions.contains(word)) {
	        		titleBuilder.append(word);
	        	} else {
	        		String wordFirstChar = word.charAt(0) + "";
	        		titleBuilder.append(Character.toUpperCase(wordFirstChar.charAt(0)) + word.substring(1));	
	        	}
	        	// No space follows the last kept word, the one at index length minus 2.
	        	if (i < words.length - 2) titleBuilder.append(" ");
	        }
	        result = titleBuilder.toString();
		} catch (Exception e) {
			AppLogger.error(YahooHandler.class, "Failed to extract Yahoo clip title: " + e.getMessage());
		}

		return result;
	}
}
