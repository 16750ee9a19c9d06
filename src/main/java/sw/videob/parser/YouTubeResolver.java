package sw.videob.parser;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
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

/**
 * YouTube. The page's video source (a personal uri on a googlevideo.com host, signed for one
 * client) is keyed by a global uri that names the video and its format only:
 * microcast://www.youtube.com/watch?v=&lt;id&gt;&amp;itag=&lt;format&gt;. findPersonalUri turns a
 * global uri back into a fresh personal uri.
 */
public final class YouTubeResolver extends HostResolver {
    public static final String PERSONAL_URI_NOT_FOUND = "shoelacewireless.videobee.ulti.sites.PluginYouTubeNew.PERSONAL_URI_NOT_FOUND";

    private static final String GLOBAL_PREFIX = "microcast://www.youtube.com/watch?v=";

    // format ids: 18 is the mp4 at 360p, 22 the mp4 at 720p (HD)
    private static final String ITAG_SD = "18";
    private static final String ITAG_HD = "22";

    @Override
    public final boolean matchesHost(String uri) {
        if (uri == null) return false;
        String host = Uri.parse(uri).getHost();
        if (host == null) return false;
        return isGoogleVideoHost(host) || isYouTubeHost(host);
    }

    @Override
    public final boolean matchesUri(String uri) {
        if (uri == null) return false;
        return isMicrocastUri(uri) || matchesHost(uri);
    }

    @Override
    public final String rewriteUri(String uri, String pageUrl) {
        return toGlobalUri(uri, pageUrl);
    }

    public static boolean isMicrocastUri(String uri) {
        return uri != null && uri.startsWith("microcast://");
    }

    public static boolean isGoogleVideoHost(String host) {
        return host != null && host.toLowerCase().endsWith("googlevideo.com");
    }

    private static boolean isYouTubeHost(String host) {
        host = host.toLowerCase();
        return host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.equals("youtu.be") || host.endsWith(".youtu.be");
    }

    /**
     * Returns the v= id of a watch page or global uri, or the path of a youtu.be link; null when
     * there is none.
     */
    public static String extractVideoId(String uri) {
        if (uri == null) return null;
        Matcher matcher = Pattern.compile("[?&#]v=([^&#]+)").matcher(uri);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = Pattern.compile("youtu\\.be/([^/?&#]+)").matcher(uri);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Builds the global uri from the page's video source and the page url, which holds the video
     * id. The format is the source's itag, when it has one. Without a video id the personal uri
     * is returned unchanged.
     */
    public static String toGlobalUri(String personalUri, String pageUrl) {
        if (isMicrocastUri(personalUri)) {
            return personalUri;
        }
        String videoId = extractVideoId(pageUrl);
        if (videoId == null) {
            videoId = extractVideoId(personalUri);
        }
        if (videoId == null) {
            return personalUri;
        }
        String globalUri = GLOBAL_PREFIX + videoId;
        String itag = queryParameter(personalUri, "itag");
        if (itag != null) {
            globalUri += "&itag=" + itag;
        }
        return globalUri;
    }

    /**
     * Asks YouTube for the video's stream list and returns the source url of the format the
     * global uri names (without one, 22 if hd else 18, then any mp4 format).
     * 
     * @param host
     *            the host of the current personal uri, or null
     * @param srcIp
     *            the client address the current personal uri is signed for (its ip= value), or
     *            null
     * @param secondary
     *            true to fetch over the mobile (HIPRI) route, which gives a personal uri signed for
     *            that route. Then a result signed for srcIp is not a second source and is not
     *            returned
     * @return the personal uri, or PERSONAL_URI_NOT_FOUND
     */
    public static String findPersonalUri(Context context, String globalUri, String host, String srcIp,
            boolean secondary, boolean hd) {
        String videoId = extractVideoId(globalUri);
        if (videoId == null) {
            AppLogger.error(YouTubeResolver.class, "No video id in " + globalUri);
            return PERSONAL_URI_NOT_FOUND;
        }
        String itag = queryParameter(globalUri, "itag");
        if (itag == null) {
            itag = hd ? ITAG_HD : ITAG_SD;
        }

        String infoUrl = "http://www.youtube.com/get_video_info?video_id=" + videoId + "&el=detailpage";
        if (secondary && !NetworkUtils.requestHipriRoute(context, infoUrl)) {
            AppLogger.error(YouTubeResolver.class, "No mobile route for the video info");
            return PERSONAL_URI_NOT_FOUND;
        }
        String info = fetch(infoUrl);
        if (info == null) {
            return PERSONAL_URI_NOT_FOUND;
        }

        String personalUri = pickStream(info, itag);
        if (personalUri == null) {
            return PERSONAL_URI_NOT_FOUND;
        }
        if (secondary && srcIp != null && srcIp.length() > 0 && srcIp.equals(queryParameter(personalUri, "ip"))) {
            AppLogger.error(YouTubeResolver.class, "Personal uri signed for the same address " + srcIp);
            return PERSONAL_URI_NOT_FOUND;
        }
        return personalUri;
    }

    /**
     * Reads the url_encoded_fmt_stream_map of a get_video_info answer: comma separated entries of
     * url, itag and sig. Returns the url of the wanted itag, else of the first mp4 entry.
     */
    static String pickStream(String info, String itag) {
        String map = queryParameter("?" + info, "url_encoded_fmt_stream_map");
        if (map == null) {
            AppLogger.error(YouTubeResolver.class, "No stream map in the video info");
            return null;
        }
        String fallback = null;
        for (String entry : map.split(",")) {
            String url = queryParameter("?" + entry, "url");
            if (url == null) continue;
            String sig = queryParameter("?" + entry, "sig");
            if (sig != null && !url.contains("signature=")) {
                url += "&signature=" + sig;
            }
            if (itag.equals(queryParameter("?" + entry, "itag"))) {
                return url;
            }
            String type = queryParameter("?" + entry, "type");
            if (fallback == null && type != null && type.startsWith("video/mp4")) {
                fallback = url;
            }
        }
        return fallback;
    }

    private static String fetch(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, StreamFetcher.connectTimeout);
        HttpConnectionParams.setSoTimeout(params, StreamFetcher.soTimeout);
        HttpProtocolParams.setUserAgent(params, "stagefright/1.1 (Linux;Android 2.3.6)");
        HttpGet httpGet = new HttpGet(url);
        httpGet.setParams(params);
        try {
            HttpResponse res = httpClient.execute(httpGet);
            if (res.getStatusLine().getStatusCode() != 200 || res.getEntity() == null) {
                AppLogger.error(YouTubeResolver.class, "Video info answered " + res.getStatusLine());
                return null;
            }
            InputStream in = res.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            AppLogger.error(YouTubeResolver.class, "Failed to fetch the video info: " + e.getMessage());
            return null;
        }
    }

    /**
     * The decoded value of a query parameter, or null.
     */
    private static String queryParameter(String uri, String name) {
        if (uri == null) return null;
        Matcher matcher = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&#]*)").matcher(uri);
        if (!matcher.find()) return null;
        try {
            return URLDecoder.decode(matcher.group(1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return matcher.group(1);
        } catch (IllegalArgumentException e) {
            return matcher.group(1);
        }
    }

    /**
     * Sends the first video's source to the player as soon as the page has one, and again on
     * play or click. Older web views (API 14-15) need the source reloaded before play stops.
     */
    public static String getAutoStartScriptAlt() {
        return autoStartScript("this.load();");
    }

    /**
     * Sends the first video's source to the player as soon as the page has one (API 16-18), and
     * again on play or click.
     */
    public static String getAutoStartScript() {
        return autoStartScript("this.pause();");
    }

    /** The auto-start script; stop is what play() does to the web view's own playback. */
    private static String autoStartScript(String stop) {
        return "javascript:" +
                "\tif (document.getElementsByTagName('video').length > 0) {" +
                "       video = document.getElementsByTagName('video')[0];" +
                "       if (!videoSrc && video.src) {" +
                "            var videoSrc = video.src;" +
                "       \t\twindow.INTERCEPT.log('Video auto played. Src = ' + videoSrc);" +
                "           window.INTERCEPT.startVideo(videoSrc);" +
                "       }" +
                "       video.play = function() {" +
                "\t\t\tthis.autoplay = false;" +
                "            " + stop +
                "      \t\twindow.INTERCEPT.log('Video played. Src = ' + this.src);" +
                "           window.INTERCEPT.startVideo(this.src);" +
                "\t\t};" +
                "       video.onclick = function(event) {" +
                "          event.preventDefault();" +
                "           window.INTERCEPT.log('Video clicked. Src = ' + this.src); " +
                "\t\t   window.INTERCEPT.startVideo(this.src);" +
                "       };" +
                "\t} ";
    }

    /**
     * Replaces play() and the click handler of every video (API 19), so the source goes to the
     * player instead of the web view.
     */
    public static String getInterceptScript() {
        return "javascript:" +
                "\tif (document.getElementsByTagName('video').length > 0) {" +
                "       var videos = document.getElementsByTagName('video'); " +
                "       for (var i=0; i<videos.length; i++) {" +
                "           var video = videos[i];" +
                "       \tvideo.play = function() {" +
                "\t\t\t\tthis.autoplay=false; " +
                "\t\t\t\tthis.pause(); " +
                "       \t\t\twindow.INTERCEPT.log('Video played. Src = ' + this.src);" +
                "               window.INTERCEPT.startVideo(this.src); " +
                "\t\t\t};" +
                "       \tvideo.onclick = function(event) {" +
                "          \t\tevent.preventDefault(); " +
                "\t\t\t\tthis.autoplay=false; " +
                "\t\t\t\tthis.pause(); " +
                "       \t\t\twindow.INTERCEPT.log('Video clicked. Src = ' + this.src);" +
                "               window.INTERCEPT.startVideo(this.src); " +
                "\t\t\t};" +
                "\t\t}" +
                "\t} ";
    }

    /**
     * API 21 and later: keeps the first video's source, clears src so the web view's own player
     * stops, and sends the kept source on play or click. Because var is hoisted, a repeated
     * injection sees the kept videoSrc.
     */
    public static String getInterceptScriptClearSrc() {
        return "javascript:" +
                "\tif (document.getElementsByTagName('video').length > 0) {" +
                "       video = document.getElementsByTagName('video')[0];" +
                "       if (!videoSrc && video.src) {" +
                "            var videoSrc = video.src;" +
                "       \t\twindow.INTERCEPT.log('Video src kept. Src = ' + videoSrc);" +
                "            video.src = ''; " +
                "            video.load(); " +
                "       }" +
                "       video.play = function() {" +
                "\t\t\tvideo.autoplay = false;" +
                "            video.pause();" +
                "      \t\twindow.INTERCEPT.log('Video played. videoSrc = ' + videoSrc);" +
                "           window.INTERCEPT.startVideo(videoSrc);" +
                "\t\t};" +
                "       video.onclick = function(event) {" +
                "          event.preventDefault();" +
                "           window.INTERCEPT.log('Video clicked. videoSrc = ' + videoSrc); " +
                "\t\t   window.INTERCEPT.startVideo(videoSrc);" +
                "       };" +
                "\t} ";
    }
}
