/*
 * Recognises URIs whose host ends in "ustream.tv" and passes them through unchanged. It also
 * builds JavaScript URL snippets that take a page's first video element away from the page and
 * hand it to the window.INTERCEPT bridge. extractCid pulls a cid query value out of a URI.
 */
package sw.videob.parser;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UstreamHandler extends HostResolver {
	public static String ustreamHost = "m.ustream.tv/";
	/**
	 * Built by plain concatenation, so it holds "m.ustream.tv/explore" with no scheme.
	 */
	public static String exploreUrl = ustreamHost + "explore";
	
	private static boolean enabled = false;
	
	@Override
	public final boolean matchesUri(String uri) {
		return matchesHost(uri);
	}
	
	/**
	 * A null URI is rejected, as is any URI that Uri.parse gives no host for, such as a bare path;
	 * otherwise the test is a case-sensitive suffix match on the host.
	 */
	@Override
	public final boolean matchesHost(String uri) {
		if (uri == null) return false;
		
		Uri parsedUri = Uri.parse(uri);
		
		if (parsedUri.getHost() == null) return false;
		if (parsedUri.getHost().endsWith("ustream.tv") 
				) return true;
		
		return false;
	}
	
	@Override
	public final String rewriteUri(String sourceUri, String pageUrl) {
		return sourceUri;
	}
	
	/**
	 * Passes the whole body markup to openUstreamIFrame, not just a video source.
	 */
	public static String getIframeScript() {
		return "javascript:" +
				"window.INTERCEPT.openUstreamIFrame(document.body.innerHTML); ";
	}
	
	/**
	 * Replaces play and onclick on the first video so that either one reloads the iframe and
	 * starts the video's src through INTERCEPT. A page with no video is left alone.
	 */
	public static String getVideoScript() {
		return "javascript:" +
				"\tif (document.getElementsByTagName('video').length > 0) {" +
				"       video = document.getElementsByTagName('video')[0];" +
				"       window.INTERCEPT.log('Video src = ' + video.src);" +
				"       video.play = function() {" +
				"\t\t\tvideo.autoplay = false;" +
				"            video.load();" +
				"      \t\twindow.INTERCEPT.log('Video played. Src = ' + video.src);" +
				"\t\t\twindow.INTERCEPT.reloadIframe();" +
				"            window.INTERCEPT.startVideo(video.src); " +
				"\t\t};" +
				"       video.onclick = function(event) {" +
				"           event.preventDefault(); " +
				"\t\t\twindow.INTERCEPT.reloadIframe();" +
				"            window.INTERCEPT.startVideo(video.src);" +
				"\t\t};" +
				"\t} ";
	}
	
	/**
	 * On the first injection the source is saved in videoSrc, the element's src is blanked and
	 * playback starts at once. Because var is hoisted to the page's global scope, later injections
	 * find videoSrc already set and only rewire the handlers.
	 */
	public static String getVideoCaptureScript() {
		return "javascript:" +
				"\tif (document.getElementsByTagName('video').length > 0) {" +
				"       video = document.getElementsByTagName('video')[0];" +
				"       if (!videoSrc) {" +
				"            var videoSrc = video.src;" +
				"        \tvideo.src = '';" +
				"        \twindow.INTERCEPT.log('videoSrc = ' + videoSrc);" +
				"\t\t\twindow.INTERCEPT.reloadIframe();" +
				"            window.INTERCEPT.startVideo(videoSrc);" +
				"        }" +
				"       video.play = function() {" +
				"\t\t\tvideo.autoplay = false;" +
				"            video.pause();" +
				"      \t\twindow.INTERCEPT.log('Video played. Src = ' + videoSrc);" +
				"\t\t\twindow.INTERCEPT.reloadIframe();" +
				"            window.INTERCEPT.startVideo(videoSrc); " +
				"\t\t};" +
				"       video.onclick = function(event) {" +
				"           event.preventDefault(); " +
				"           window.INTERCEPT.log('Video clicked. Src = ' + videoSrc);" +
				"\t\t\twindow.INTERCEPT.reloadIframe();" +
				"            window.INTERCEPT.startVideo(videoSrc);" +
				"\t\t};" +
				"\t} ";
	}
	
	/**
	 * Returns the text after the first "cid=", up to the next & or the end. For example,
	 * "a?x=1&cid=42&y=2" gives "42"; a URI with no cid gives null.
	 */
	public static String extractCid(String sourceUri) {
		Pattern pattern = Pattern.compile("cid=([^&]+)");
        Matcher matcher = pattern.matcher(sourceUri);
        if (matcher.find()) {
        	return matcher.group(1);
        }
        return null;
	}
}
