/*
 * A surface for video output that sizes itself to the video's aspect ratio inside the space its
 * parent offers. The display is handed to the player by whichever of surfaceCreated and
 * setMediaPlayer runs second, using the surfaceReady flag that the holder callback sets and
 * clears. The stored video size starts at zero, is copied from the player when the display is
 * attached and updated by size-change events, and each change requests a layout in which onMeasure
 * shrinks one side to match the video.
 */
package sw.videob.ui.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import sw.videob.util.AppLogger;

/**
 * A media player surface that keeps the aspect ratio of the video.
 * <p>
 * The media player can be set before or after the surface is created; the display is
 * attached as soon as both are available.
 */
public class VideoSurface extends SurfaceView implements
                MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Zero until a player reports a size; while either is zero, onMeasure keeps the size the
     * parent gives.
     */
    int                 videoWidth, videoHeight;
    /**
     * True between surfaceCreated and surfaceDestroyed; setMediaPlayer attaches the display only
     * then.
     */
    boolean             surfaceReady    = false;

    private SurfaceHolder.Callback surfaceCallback =
                                        new SurfaceHolder.Callback() {
                                            // Surface size and format changes need nothing here,
                                            // since the layout follows the video size and the
                                            // parent's specs.
                                            @Override
                                            public final void surfaceChanged(SurfaceHolder holder,
                                                            int format, int width, int height) {
                                            }

                                            @Override
                                            public final void surfaceCreated(SurfaceHolder holder) {
                                                surfaceReady = true;
                                                if (mediaPlayer != null) {
                                                    try {
                                                        // The surface exists now, so a player set earlier
                                                        // through setMediaPlayer is attached here.
                                                        mediaPlayer.setDisplay(holder);

                                                        // Only request a layout when the video size changed.
                                                        if (videoHeight != mediaPlayer.getVideoHeight() ||
                                                                        videoWidth !=
                                                                        mediaPlayer.getVideoWidth()) {
                                                            // Copying the player's size keeps onMeasure in step
                                                            // even if no size event reached this view.
                                                            videoHeight =
                                                                            mediaPlayer.getVideoHeight();
                                                            videoWidth =
                                                                            mediaPlayer.getVideoWidth();
                                                            requestLayout();
                                                        }

                                                    } catch (IllegalStateException ex) {
                                                        // The error is logged and not rethrown, so surface
                                                        // creation goes on without an attached display.
                                                        AppLogger.logException(VideoSurface.class,
                                                                        "Unable to set display of media player",
                                                                        ex);
                                                    }
                                                }
                                            }

                                            @Override
                                            public final void surfaceDestroyed(SurfaceHolder holder) {
                                                // After this, setMediaPlayer attaches no display
                                                // until the surface is created again.
                                                surfaceReady = false;
                                            }
                                        };

    /**
     * Set only through setMediaPlayer; surfaceCreated reads it to attach the display.
     */
    AnalyticsMediaPlayer mediaPlayer;

    public VideoSurface(Context context) {
        this(context, null);
    }

    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(surfaceCallback);
        // Push buffers is a type older Android versions need for video output; newer ones set it
        // themselves and ignore the call.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public VideoSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers the same callback and type as the two-argument constructor, which this one
        // does not call.
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize yields the video size only for an UNSPECIFIED spec, otherwise the size
        // the spec offers.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Ratios are compared by cross-multiplying, in integers. Example: a 1920x1080 video in
            // a 1080x1920 space gives 3686400 > 1166400, so height becomes 1080*1080/1920 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                // Example: the same video in a 1920x1000 space gives 1920000 < 2073600, so width
                // becomes 1000*1920/1080 = 1777.
                width = height * videoWidth / videoHeight;
            }
        }
        // With equal ratios or an unknown video size, both sides stay as given.
        setMeasuredDimension(width, height);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // Always requests a layout, even when the size matches the stored one.
        videoHeight = height;
        videoWidth = width;
        requestLayout();
    }

    /**
     * Sets the media player to be used on this surface. If the surface is created, the
     * display is attached to the player.
     */
    public void setMediaPlayer(AnalyticsMediaPlayer mp) {
        // A null player only clears this field; nothing is called on the earlier player.
        this.mediaPlayer = mp;
        if (this.mediaPlayer != null) {
            // This view becomes the listener, so later size changes reach onVideoSizeChanged.
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
            // If the surface does not exist yet, surfaceCreated attaches the display later.
            if (surfaceReady) {
                try {
                    mediaPlayer.setDisplay(this.getHolder());

                    // Only request a layout when the video size changed.
                    if (videoHeight != mediaPlayer.getVideoHeight() ||
                                    videoWidth != mediaPlayer.getVideoWidth()) {
                        videoHeight = mediaPlayer.getVideoHeight();
                        videoWidth = mediaPlayer.getVideoWidth();
                        requestLayout();
                    }

                } catch (IllegalStateException ex) {
                    AppLogger.logException(VideoSurface.class,
                                    "Unable to set display of media player", ex);
                }
            }
        }
    }
}
