/*
 * Exposes methods to page JavaScript so a page in the browser's web view can pass video
 * information back to native code. The iframe handlers pull an embed player URL out of page HTML,
 * strip matching iframes from the main web view and load that URL into a separate video web view.
 * startDailymotionVideo extracts a direct stream URL from player data and hands it to startVideo.
 * JavaScript interface methods run off the main thread, so every view change is posted to the main
 * looper of the parent view's context.
 */
package sw.videob.ui;

import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sw.videob.parser.DailymotionResolver;

/**
 * Bridge that makes it possible to communicate between native code and
 * javascript
 */
final class JsVideoBridge {


  /**
   * The parent web view supplies three things: the context whose main looper receives posted work,
   * its current URL, and the personalizedUrl field that startVimeoVideo writes.
   */
  JsVideoBridge(CustomWebView parent) {

    mParent = parent;
  }

  /**
   * Receives a debug message from javascript; the message is ignored.
   *
   * @param message Text message
   */
  @JavascriptInterface
  public final void log(final String message) {
  }

  /**
   * Takes the first http dailymotion embed URL in the HTML, up to the next double quote; if there
   * is none, nothing happens.
   */
  @JavascriptInterface
  public final void openDailymotionIFrame(final String html) {

    Matcher embedPlayerUrlMatcher = Pattern.compile("http://www\\.dailymotion\\.com/embed/video/[^\"]+").matcher(html);
    String url = null;

    if (embedPlayerUrlMatcher.find()) {
        url = embedPlayerUrlMatcher.group(0);
    }
    if (url != null) {
        final String fURL = url;
        final CustomWebView fWebView = BrowserActivity.getWebView();
        final CustomWebView fVideoView = BrowserActivity.getVideoWebView();
        new android.os.Handler(mParent.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Blanks the video view first so the previous video stops before the new one
                // loads.
                fVideoView.loadUrl("about:blank");

                String url = fWebView.getUrl();
                // Embedded iframes are stripped only on video pages. The two host-prefix cases
                // also require the parent view's URL to contain the hash video prefix.
                if (url.contains(DailymotionResolver.wwwVideoPrefix) ||
                    url.contains(DailymotionResolver.touchVideoPrefix) ||
                    (url.contains(DailymotionResolver.wwwHostPrefix) && mParent.getUrl().contains(DailymotionResolver.hashVideoPrefix)) ||
                    (url.contains(DailymotionResolver.touchHostPrefix) && mParent.getUrl().contains(DailymotionResolver.hashVideoPrefix))
                    ) {
                    // The loop counts down because removing a node shrinks the live iframe
                    // collection; going backwards keeps the indices of unvisited frames valid.
                    fWebView.loadUrl(
                          "javascript:"
                        + " var frames = document.getElementsByTagName('iframe');"
                        + "for (var i=frames.length-1; i>=0; i--) {"
                        + "\tif (frames[i].src.indexOf('" + DailymotionResolver.embedVideoPrefix + "') != -1) {"
                        + "\t\tframeParent = frames[i].parentNode;"
                        + "       frameParent.removeChild(frames[i]);"
                        + "\t}"
                        + "}"
                    );
                }
                fVideoView.setVisibility(View.VISIBLE);
                fVideoView.loadUrl(fURL);
            }
        });
    }
  }

  @JavascriptInterface
  public final void openUstreamIFrame(final String html) {
    String url;

    // Matching happens in two steps. First the iframe tag with id Viewer is found, up to the next
    // whitespace; then the embed URL is taken from that tag alone, so other ustream embeds on the
    // page are ignored. If the tag is not found, the empty string yields no URL and nothing
    // happens.
    Matcher embedPlayerUrlMatcher = Pattern.compile("<iframe id=\"Viewer\" src=\"http://www.ustream.tv/embed/[^\\s]+").matcher(html);
    String iframeTag = embedPlayerUrlMatcher.find() ? embedPlayerUrlMatcher.group(0) : "";

    url = null;
    embedPlayerUrlMatcher = Pattern.compile("http://www\\.ustream\\.tv/embed/[^\"]+").matcher(iframeTag);
    if (embedPlayerUrlMatcher.find()) {
        url = embedPlayerUrlMatcher.group(0);
    }
    if (url != null) {
        final String fURL = url;
        final CustomWebView fWebView = BrowserActivity.getWebView();
        final CustomWebView fVideoView = BrowserActivity.getVideoWebView();
        new android.os.Handler(mParent.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fVideoView.loadUrl("about:blank");

                // Besides the embed iframes, this removes the first element with class
                // site-viewer, guarded for pages that lack it.
                fWebView.loadUrl(
                          "javascript:"
                        + " var frames = document.getElementsByTagName('iframe');"
                        + "for (var i=frames.length-1; i>=0; i--) {"
                        + "\tif (frames[i].src.indexOf('www.ustream.tv/embed/') != -1) {"
                            + "\t\tframes[i].parentNode.removeChild(frames[i]);"
                            + "\t}"
                        + "}"
                        + "var videoPlayer = document.getElementsByClassName('site-viewer')[0];"
                        + "if (videoPlayer && videoPlayer.parentNode) {"
                        + "\tvideoPlayer.parentNode.removeChild(videoPlayer);"
                        + "}"
                    );
                fVideoView.loadUrl(fURL);
                fVideoView.setVisibility(View.VISIBLE);
            }
        });
    }
  }

  @JavascriptInterface
  public final void reloadIframe() {
        // Posted to the main looper because WebView methods must be called on the main thread.
        new android.os.Handler(mParent.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BrowserActivity.getVideoWebView().reload();
            }
        });
  }

  @JavascriptInterface
  public final void startDailymotionVideo(final String html) {

    String url;
    Matcher embedPlayerUrlMatcher = Pattern.compile("stream_h264_hq_url\":\"([^\"]+)").matcher(html);
    if (embedPlayerUrlMatcher.find()) {
        url = embedPlayerUrlMatcher.group(1).replace("\\/", "/");
        startVideo(url);
        return;
    }

    embedPlayerUrlMatcher = Pattern.compile("stream_h264_url\":\"([^\"]+)").matcher(html);
    if (embedPlayerUrlMatcher.find()) {
        url = embedPlayerUrlMatcher.group(1).replace("\\/", "/");
        startVideo(url);
        return;
    }

    embedPlayerUrlMatcher = Pattern.compile("stream_h264_ld_url\":\"([^\"]+)").matcher(html);
    if (embedPlayerUrlMatcher.find()) {
        url = embedPlayerUrlMatcher.group(1).replace("\\/", "/");
        startVideo(url);
    }
  }

  /**
   * Starts playback of a video on the main thread
   *
   * @param videoUrl Url of the video
   */
  @JavascriptInterface
  public final void startVideo(final String videoUrl) {

      // Posted because interface calls arrive off the main thread. The parent view's current URL
      // is passed along with the video URL.
      new android.os.Handler(mParent.context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          CustomWebView.startVideo(mParent, videoUrl, mParent.getUrl());
        }
      });
  }

  @JavascriptInterface
  public final void startVimeoVideo(final String videoUrl, String personalizedUrl) {
	// The personalized URL is stored on the parent before playback starts, so it is already set
	// when the posted start runs.
	mParent.personalizedUrl = personalizedUrl;
	startVideo(videoUrl);
  }


  private CustomWebView mParent;
}
