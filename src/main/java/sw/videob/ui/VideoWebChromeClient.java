/*
 * Wraps the chrome client of a CustomWebView: most callbacks pass straight to
 * webView.chromeClient, but progress updates drive the web view's own progress bar instead of
 * being forwarded. On API 19 and up, onShowCustomView swaps browserView for videoView, saves the
 * callback and schedules a reflective start of the video view, and onHideCustomView undoes this
 * with the saved callback. On API 9 and 10, getVideoLoadingProgressView swaps the media player
 * inside the platform's HTML5 video view through reflection, and onShowCustomView dismisses the
 * custom view after one second. getDefaultVideoPoster adds a Dailymotion toast on API 10 only.
 */
package sw.videob.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sw.videob.R;
import sw.videob.parser.DailymotionResolver;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

/**
 * WebChromeClient that forwards to the web view's own chrome client and handles
 * custom (full screen) video views and page load progress.
 */
@SuppressLint("NewApi")
final class VideoWebChromeClient extends WebChromeClient {
    /**
     * Source of everything this client touches: chromeClient for delegation, plus context,
     * progressBar, browserView, videoView and the customViewCallback slot.
     */
    private CustomWebView webView;

    public VideoWebChromeClient(CustomWebView webView) {
        super();
        this.webView = webView;
    }

    /**
     * Returns the default video poster. On Gingerbread, shows a hint for Dailymotion pages
     * that the video has to be played again.
     */
    @Override
    public final Bitmap getDefaultVideoPoster() {
        // Only API level 10 shows the toast, and only when the current URL contains one of the two
        // Dailymotion host prefixes.
        if (Build.VERSION.SDK_INT == 10) {
            if (webView.getUrl().contains(DailymotionResolver.wwwHostPrefix) ||
                webView.getUrl().contains(DailymotionResolver.touchHostPrefix)) {
                String message = webView.context.getResources().getString(R.string.play_dailymotion_video_again);
                Utils.showToast(webView.context, message, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.FILL_HORIZONTAL);
            }
        }
        // The poster itself always comes from the delegate, whether or not a toast was shown.
        return webView.chromeClient.getDefaultVideoPoster();
    }

    /**
     * On Gingerbread, replaces the media player of the HTML5 video view with a custom one
     * through reflection.
     */
    @Override
    public final View getVideoLoadingProgressView() {
        // Both API 9 and 10 take this path; every other level goes straight to the delegate.
        if ((Build.VERSION.SDK_INT == 9) || (Build.VERSION.SDK_INT == 10)) {
            try {
                Class<?> cHTML5VideoViewProxy = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
                Field fVideoView = cHTML5VideoViewProxy.getDeclaredField("mVideoView");
                fVideoView.setAccessible(true);
                // get(null) reads mVideoView as a static field; if it were an instance field the
                // call would throw and end up in the catch below.
                Object videoView = fVideoView.get(null);
                Class<?> cVideoView = Class.forName("android.widget.VideoView");
                Field fCompletionListener = cVideoView.getDeclaredField("mCompletionListener");
                fCompletionListener.setAccessible(true);
                // The completion and prepared listeners and the URI are read from the stock view
                // before the swap, so the replacement player reports to the same listeners and
                // plays the same source.
                Object completionListener = fCompletionListener.get(videoView);
                Field fmPreparedListener = cVideoView.getDeclaredField("mPreparedListener");
                fmPreparedListener.setAccessible(true);
                Object preparedListener = fmPreparedListener.get(videoView);
                Field mUri = cVideoView.getDeclaredField("mUri");
                mUri.setAccessible(true);
                Object uri = mUri.get(videoView);
                Field mMediaPlayer = cVideoView.getDeclaredField("mMediaPlayer");
                mMediaPlayer.setAccessible(true);
                @SuppressWarnings("unused")
                Object stockPlayer = mMediaPlayer.get(videoView);
                WebViewMediaPlayer replacementPlayer = new WebViewMediaPlayer(webView, (byte) 0);
                replacementPlayer.setDataSource(webView.context, (Uri) uri, null);
                replacementPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) completionListener);
                replacementPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) preparedListener);
                // The replacement is stored into the view's mMediaPlayer only after it has its
                // data source and both listeners.
                mMediaPlayer.set(videoView, replacementPlayer);
                // notifyPrepared runs last, after the replacement is already in place in the view.
                replacementPlayer.notifyPrepared();
            } catch (Exception e) {
                // Any failure, such as a missing class or field or a failed cast, is only logged;
                // a failure before the swap leaves the stock player in place, and the method still
                // returns the delegate's view.
                AppLogger.logException(getClass(), "Unable to install custom media player for GingerBread " +
                                       "using on getVideoLoadingProgressView", e);
            }
        }
        return webView.chromeClient.getVideoLoadingProgressView();
    }

    /**
     * This override and the other one-line overrides below add no logic: arguments and return
     * values go unchanged to and from the web view's chromeClient.
     */
    @Override
    public final void getVisitedHistory(ValueCallback<String[]> callback) {
        webView.chromeClient.getVisitedHistory(callback);
    }

    @Override
    public final void onCloseWindow(WebView window) {
        webView.chromeClient.onCloseWindow(window);
    }

    @Override
    public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
        webView.chromeClient.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return webView.chromeClient.onConsoleMessage(consoleMessage);
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        return webView.chromeClient.onCreateWindow(view, dialog, userGesture, resultMsg);
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        webView.chromeClient.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        webView.chromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public final void onHideCustomView() {
        // Below API 19 this does nothing at all, not even delegation, because onShowCustomView
        // only sets up the containers on API 19 and up.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.videoView.setVisibility(View.GONE);
            webView.videoView.removeAllViews();
            webView.browserView.setVisibility(View.VISIBLE);
            webView.chromeClient.onHideCustomView();
            // Uses the callback saved by onShowCustomView; the containers are restored and the
            // delegate told before WebView is notified that the view is gone.
            webView.customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return webView.chromeClient.onJsAlert(view, url, message, result);
    }

    @Override
    public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return webView.chromeClient.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return webView.chromeClient.onJsConfirm(view, url, message, result);
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return webView.chromeClient.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public final boolean onJsTimeout() {
        return webView.chromeClient.onJsTimeout();
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Example: 42 shows the bar at 42, and 100 hides it; progress is never forwarded to the
        // delegate.
        if (newProgress < 100) {
            webView.progressBar.setVisibility(View.VISIBLE);
            webView.progressBar.setProgress(newProgress);
         } else {
            webView.progressBar.setVisibility(View.GONE);
         }
    }

    @Override
    public final void onReceivedIcon(WebView view, Bitmap icon) {
        webView.chromeClient.onReceivedIcon(view, icon);
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        webView.chromeClient.onReceivedTitle(view, title);
    }

    @Override
    public final void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        webView.chromeClient.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public final void onRequestFocus(WebView view) {
        webView.chromeClient.onRequestFocus(view);
    }

    @Override
    public final void onShowCustomView(final View view, int requestedOrientation, final CustomViewCallback callback) {
        // API 9 and 10 only schedule onCustomViewHidden on the web view's handler one second
        // later, so the view is dismissed without being added anywhere; since these levels are
        // below 19, the block below never also runs.
        if ((Build.VERSION.SDK_INT == 9) || (Build.VERSION.SDK_INT == 10)) {
            webView.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    callback.onCustomViewHidden();
                }
            }, 1000);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            // Kept on the web view so onHideCustomView can notify the same callback later.
            webView.customViewCallback = callback;
            webView.browserView.setVisibility(View.GONE);
            webView.videoView.setVisibility(View.VISIBLE);
            webView.videoView.addView(view);
            // The delegate gets the two-argument form, so requestedOrientation is not passed on.
            webView.chromeClient.onShowCustomView(view, callback);

            // Starts the KitKat content video view through reflection after a delay.
            Handler handler = new Handler(webView.context.getMainLooper());
            // Reflection calls ContentVideoView.start on the supplied view; if that class or
            // method is absent, or the view is not of that class, the exception is caught and
            // logged.
            Runnable startRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Class<?> contentVideoViewClass = Class.forName(
                              "com.android.org.chromium.content.browser.ContentVideoView");
                            Method startMethod = contentVideoViewClass.getDeclaredMethod("start");
                            startMethod.invoke(view);
                        } catch (Exception e) {
                            AppLogger.error(CustomWebView.class, "KitKat seek to end error: " + e.getMessage());
                        }
                    }
                };

            // Seek-to-end runnable; it is created but not scheduled.
            new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> contentVideoViewClass = Class.forName(
                          "com.android.org.chromium.content.browser.ContentVideoView");
                        Method getDurationMethod = contentVideoViewClass.getDeclaredMethod("getDuration");
                        Method seekToMethod = contentVideoViewClass.getDeclaredMethod("seekTo", int.class);

                        int duration = (Integer) getDurationMethod.invoke(view);
                        seekToMethod.invoke(view, duration);
                    } catch (Exception e) {
                        AppLogger.error(CustomWebView.class, "KitKat seek to end error: " + e.getMessage());
                    }
                }
            };

            // The start runnable runs on the main looper 3000 ms after the view is shown.
            handler.postDelayed(startRunnable, 3000);
        }
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // The two-argument form passes orientation 0, so on API 9 and 10 and on API 19 and up it
        // takes the same paths as the three-argument form.
        onShowCustomView(view, 0, callback);
    }
}
