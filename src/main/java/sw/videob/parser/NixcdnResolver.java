/*
 * Matches URIs whose parsed host ends with one domain suffix and leaves them unchanged on rewrite.
 * Static helpers test hosts and urls, map a few fixed hosts to alternate hosts, and build page
 * scripts. cloudfrontMap is filled once in the static block and only read after that.
 */
package sw.videob.parser;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class NixcdnResolver extends HostResolver {
	/**
	 * Keys are exact host names, and any host not listed maps to nothing.
	 */
	private static Map<String,String> cloudfrontMap = new HashMap<>();
	static {
		cloudfrontMap.put("nplus.nixcdn.com", "d2fllex768fjpr.cloudfront.net");
		cloudfrontMap.put("f9.stream.nixcdn.com", "d2myxkv4oaiddp.cloudfront.net");
		cloudfrontMap.put("r1---ca.nixcdn.com", "d10cst3vv3alkp.cloudfront.net");
		cloudfrontMap.put("s1---ca.nixcdn.com", "d9wh4oy4xzbe8.cloudfront.net");
		cloudfrontMap.put("sa1---ca.nixcdn.com", "d2c23iaurx1mkx.cloudfront.net");
	}
	
    @Override
    public final boolean matchesHost(String uri) {
        if (uri != null) {
            Uri uriParsed = Uri.parse(uri);
            // A plain suffix test with no dot boundary; null input or a missing host gives false.
            if (uriParsed.getHost() != null && uriParsed.getHost().endsWith("nixcdn.com")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean matchesUri(String uriString) {
        return matchesHost(uriString);
    }

    @Override
    public final String rewriteUri(String uri, String pageUrl) {
        // Returns the uri as given, though a match here still ends ResolverChain's search.
        return uri;
    }
    public static boolean isVredirHost(String url) {
        // A substring test on the whole url, not its host; null throws.
        if (url.contains("vredir.nixcdn.com")) return true;
        return false;
    }
    
    public static boolean isNixcdnHost (String host) {
    	// The same suffix test as matchesHost, applied to a bare host string instead of a full
    	// uri.
    	if (host == null) return false;
    	if (host.endsWith("nixcdn.com")) return true;
    	return false;
    }
    
    /**
     * Returns the cloudfront host mapped to the given nixcdn host, or null if
     * there is none.
     * @param host
     * @return
     */
    public static String getCloudfrontHost(String host) {
    	if (host == null) return null;
        // Only listed hosts with this suffix return a value; an unlisted host in the domain gives
        // null.
        if (host.endsWith("nixcdn.com")) {
            return cloudfrontMap.get(host);
        }
        return null;
    }
    /**
     * Overrides the first video's play() to turn off autoplay, reload it and pass its src to
     * INTERCEPT.startVideo. Clicks do the same after cancelling the default action, without
     * reloading.
     */
    public static String getInterceptScript() {
        return "javascript:" + "\tif (document.getElementsByTagName('video').length > 0) {"
                + "       video = document.getElementsByTagName('video')[0];"
                + "       window.INTERCEPT.log('Video src = ' + video.src);"
                + "       video.play = function() {"
                + "\t\t\tvideo.autoplay = false;" + "            video.load();"
                + "      \t\twindow.INTERCEPT.log('Video played. Src = ' + video.src);"
                + "           window.INTERCEPT.startVideo(video.src);" + "\t\t};"
                + "       video.onclick = function(event) {" + "          event.preventDefault();"
                + "           window.INTERCEPT.log('start realvideo from click on video: ' + video.src); "
                + "\t\t   window.INTERCEPT.startVideo(video.src);" + "       };" + "\t} ";
    }

	/**
	 * Runs only on pages whose URL contains the site name. If the video's src is set and is not on
	 * the site's own www host, the first run records it, starts it through INTERCEPT, then blanks
	 * src, hides controls and reloads. play() and clicks later reuse the recorded src.
	 */
	public static String getNhaccuatuiScript() {
		return "javascript:"
				+ "if (document.URL.indexOf('nhaccuatui.com') >= 0) { "
				+ "\tif (document.getElementsByTagName('video').length > 0) {"
				+ "       video = document.getElementsByTagName('video')[0];"
				+ "       if (video.src && video.src.length > 0 && video.src.indexOf('www.nhaccuatui.com')==-1) { "
				+ "\t\t\tif (!videoSrc) {"
				+ "\t\t\t   var videoSrc = video.src;  "
				+ "\t\t\t   window.INTERCEPT.log('Video auto played. videoSrc = ' + videoSrc);   "
				+ "\t\t   window.INTERCEPT.startVideo(videoSrc);"
				+ "\t\t\t}" + "            video.src = '';"
				+ "            video.controls = false;" + "            video.load();" + "        }"
				+ "        video.play = function() {" + "    \t    video.autoplay = false;"
				+ "       \t\twindow.INTERCEPT.log('Video played. videoSrc = ' + videoSrc);"
				+ "           window.INTERCEPT.startVideo(videoSrc);" + "\t\t};"
				+ "       video.onclick = function(event) {" + "          event.preventDefault();"
				+ "           window.INTERCEPT.log('Video clicked. videoSrc = ' + videoSrc); "
				+ "\t\t   window.INTERCEPT.startVideo(videoSrc);" + "       };"
				+ "\t} " + "}";
	}
}
