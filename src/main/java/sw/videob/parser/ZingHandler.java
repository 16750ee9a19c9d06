/*
 * Recognises the music site's page host and a fixed set of its media CDN hosts, and passes their
 * URIs through unchanged. It maps each CDN origin host to a replacement cloudfront.net host. It
 * also builds JavaScript URL snippets that hand the page's first source element to
 * window.INTERCEPT.startVideo.
 */
package sw.videob.parser;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class ZingHandler extends HostResolver {

	/**
	 * Filled once in the static initialiser and only read afterwards in this class; hasCdnMapping
	 * and getCdnHost match keys exactly and case-sensitively.
	 */
	private static Map<String, String> cdnHostMap = new HashMap<String, String>();
	
	static {
		cdnHostMap.put("channelz2.s1.mp3.zdn.vn", "d1qbwpywt4hts5.cloudfront.net");
		cdnHostMap.put("channelz2.s2.mp3.zdn.vn", "dx7a369ehxetb.cloudfront.net");
		cdnHostMap.put("channelz2.cache70.vcdn.vn", "d3dnez8rb8n412.cloudfront.net");
		
		cdnHostMap.put("channelz2.org.mp3.zdn.vn", "d1x8op1kxgt4og.cloudfront.net");
		cdnHostMap.put("channelz.org.mp3.zdn.vn", "d3nqxn1aactgfc.cloudfront.net");
		
		cdnHostMap.put("channelz.s2.mp3.zdn.vn", "dguw6prl554aq.cloudfront.net");
		cdnHostMap.put("channelz.s1.mp3.zdn.vn", "d2silvddvyw3tw.cloudfront.net");		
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
    	if (parsedUri.getHost().equalsIgnoreCase("mp3.zing.vn")) return true;
    	
    	// Six CDN hosts are accepted here, compared case-insensitively, unlike the case-sensitive
    	// map lookups below.
    	if (parsedUri.getHost().equalsIgnoreCase("channelz2.cache70.vcdn.vn")
    			|| parsedUri.getHost().equalsIgnoreCase("channelz2.s1.mp3.zdn.vn") 
    			|| parsedUri.getHost().equalsIgnoreCase("channelz2.s2.mp3.zdn.vn")
    			|| parsedUri.getHost().equalsIgnoreCase("channelz.org.mp3.zdn.vn")
    			|| parsedUri.getHost().equalsIgnoreCase("channelz.s1.mp3.zdn.vn")
    			|| parsedUri.getHost().equalsIgnoreCase("channelz.s2.mp3.zdn.vn")) {
    		return true;
    	}
    	
    	return false;
    }
	
	@Override
	public final String rewriteUri(String sourceUri, String pageUrl) {
		return sourceUri;
	}
	
	/**
	 * The script assumes a source element and an element with id videoPlayer exist; otherwise it
	 * stops with a page error before the click handler is attached.
	 */
	public static String getSourceScript() {
		return "javascript:" +
				" var source = document.getElementsByTagName('source')[0].src;" +
				" window.INTERCEPT.log('Video src = ' + source);" +
				" var video = document.getElementById('videoPlayer');" +
				" video.onclick = function(event) {" +
				"    event.preventDefault(); " +
				"    window.INTERCEPT.startVideo(source);" +
				" };";
	}
	
	public static String getZingVideoScript() {
		// Runs only when the page URL contains mp3.zing.vn. It blanks and reloads the player so
		// the page's own playback stops, then starts the first source at once. The hoisted global
		// videoSrc keeps later injections from starting it again.
		return "javascript:" +
				"if (document.URL.indexOf('mp3.zing.vn') >= 0) {" +
				"    var video = document.getElementById('videoPlayer');" +
				"   video.src = ''; " +
				"   video.controls = false; " +
				"   video.load(); " +
				"   if (!videoSrc) { " +
				"\t   var videoSrc = document.getElementsByTagName('source')[0].src;" +
				"      window.INTERCEPT.log('Video src = ' + videoSrc);" +
				"      window.INTERCEPT.startVideo(videoSrc);" +
				"   } " +
				"   video.onclick = function(event) {" +
				"      event.preventDefault(); " +
				"      window.INTERCEPT.startVideo(videoSrc);" +
				"   };" +
				"}";
	}
	
	/**
	 * Substring test, so the text may appear anywhere in the URL; a null argument throws.
	 */
	public static boolean isZingHost(String url){
		if(url.contains("mp3.zing.vn"))
			return true;
		return false;
	}

	public static boolean hasCdnMapping(String host) {
		if (host == null) return false;
		
		if (cdnHostMap.containsKey(host)) return true;
		
		return false;
	}
	
	/**
	 * Returns null for a null or unmapped host; a mapped host gives its replacement, e.g.
	 * "channelz.s1.mp3.zdn.vn" gives "d2silvddvyw3tw.cloudfront.net".
	 */
	public static String getCdnHost(String host) {
		if (host == null) return null;
		
		return cdnHostMap.get(host);
	}
}
