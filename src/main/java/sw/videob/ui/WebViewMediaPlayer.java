/*
 * Acts as a MediaPlayer that plays nothing itself: it keeps the data source URL, answers
 * prepareAsync by posting a prepared notification one second later on the custom web view's
 * handler, and on start passes the data source and a page URL to CustomWebView.startVideo before
 * posting a completion notification. Pause, seek, stop, reset and release do nothing, and the size
 * and state queries return fixed values. The listeners sit in package-visible fields so
 * PreparedNotifier and CompletionNotifier can read them.
 */
package sw.videob.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.util.Map;

import sw.videob.util.AppLogger;

/**
 * Placeholder media player bound to the custom web view. Starting it hands the
 * data source URL and the page URL over to the web view and reports completion
 * right away.
 *
 */
class WebViewMediaPlayer extends MediaPlayer
{
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    /**
     * Set only by setDataSource; it stays null if start is called first.
     */
    private String dataSourceUrl;
    private CustomWebView webView;
    
    private WebViewMediaPlayer(CustomWebView webView)
    {
        super();
        this.webView = webView;
    }

    /**
     * The byte argument is ignored; this only forwards to the private constructor.
     */
    WebViewMediaPlayer(CustomWebView webView, byte unused)
    {
        this(webView);
    }

    /**
     * Calls the prepared listener at once, on the calling thread, with the same exception logging
     * as PreparedNotifier.
     */
    public final void notifyPrepared()
    {
        if (preparedListener != null)
        {
            try
            {
                preparedListener.onPrepared(this);
            }
            catch (Exception e)
            {
                AppLogger.error(WebViewMediaPlayer.class, "Exception while annoucing prepared");
            }
        }
    }

    @Override
    public int getDuration()
    {
        // Fixed duration of 1 whatever the source is.
        return 1;
    }

    @Override
    public int getVideoHeight()
    {
        return 0;
    }

    @Override
    public int getVideoWidth()
    {
        return 0;
    }

    @Override
    public boolean isPlaying()
    {
        return false;
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void prepareAsync()
    {
        Handler handler = webView.getHandler();
        // Posting through the view's handler runs the notifier on the view's thread one second
        // (1000 ms) after this call returns.
        handler.postDelayed(new PreparedNotifier(this), 1000);
    }

    @Override
    public void release()
    {
        
    }

    @Override
    public void reset()
    {
        
    }

    @Override
    public void seekTo(int start)
    {
        
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
    {
        // Only the URI's string form is kept; the context and headers are not used.
        dataSourceUrl = uri.toString();
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        this.completionListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        this.preparedListener = listener;
    }

    @Override
    public void start()
    {
        String url = webView.getUrl();
        // The mobile video URL is used when the web view has one; otherwise the current page URL
        // is passed instead.
        String videoUrl = webView.getMobileVideoUrl();
        if (videoUrl == null) {
            videoUrl = url;
        }
        CustomWebView.startVideo(webView, dataSourceUrl, videoUrl);
        Handler handler = webView.getHandler();
        // Completion is posted straight after the hand-off, so listeners see the player as
        // finished at once.
        handler.post(new CompletionNotifier(this));
    }

    @Override
    public void stop()
    {
        
    }
}
