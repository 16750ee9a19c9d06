package sw.videob.ui.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

/**
 * A SeekBar for video playback that draws a cache overlay and keeps the position and
 * duration text views up to date. Without a media player, the position view shows the
 * zero text and the duration view shows the infinite text.
 */
public class VideoProgressBar extends SeekBar implements MediaPlayer.OnBufferingUpdateListener,
                SeekBar.OnSeekBarChangeListener {

    // Periodically updates the player progress while visible.
    private Runnable                 progressUpdater = new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             // The chain stops here while hidden.
                                                             // startProgressUpdates restarts it.
                                                             if (getVisibility() != VISIBLE) {
                                                                 // Stop the overlay while
                                                                 // hidden.
                                                                 overlay.stopLoading();
                                                                 return;
                                                             }

                                                             long position = updatePosition();
                                                             // This lines the next tick up with the next whole
                                                             // second of playback. For example, at 12,345 ms the
                                                             // delay is 655 ms, and a result of 0 waits a full
                                                             // 1000 ms.
                                                             postDelayed(this, 1000 -
                                                                             (position %
                                                                             1000));

                                                             // Invalidate the drawable after progress
                                                             // position is updated.
                                                             overlay.invalidateSelf();
                                                         }
                                                     };
    private TextView                 positionView;
    private TextView                 durationView;
    /**
     * The external listener. SeekBar itself always reports to this view, which is registered
     * through super in the constructor, because the overridden setter only stores this field.
     */
    private SeekBar.OnSeekBarChangeListener seekListener;
    private MediaPlayer              mediaPlayer;
    private boolean                  thumbVisible    = true;
    private boolean                  autoUpdate      = true;
    /**
     * -1 means unknown, and updatePosition then shows the placeholder texts. 0 updates the texts
     * but leaves the bar where it is.
     */
    private int                      duration        = -1;

    CacheDrawable                    overlay;

    public VideoProgressBar(Context context) {
        this(context, null);
    }

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set ourselves as the listener; outside listeners are forwarded to.
        super.setOnSeekBarChangeListener(this);

        // Set the range of the video progress bar.
        setMax(1000);

        // Calculate the size of the drawable and use this to resize the trackers.
        Drawable ic_progress_pin = getResources().getDrawable(R.drawable.ic_progress_pin);
        // The pin width sets both the side padding and the overlay inset, so the overlay lines up
        // with the track.
        int drawableWidth = ic_progress_pin.getIntrinsicWidth();

        // Set the thumb.
        final Drawable thumb = getResources().getDrawable(R.drawable.video_progress_thumb);
        setThumb(thumb);

        // Set the progress cache.
        overlay = new CacheDrawable(context);
        // With this callback the overlay's invalidateSelf() redraws this view. verifyDrawable has
        // to accept it.
        overlay.setCallback(this);

        // Pad by half the pin width on both sides.
        setPadding(drawableWidth / 2, 0, drawableWidth / 2, 0);

        // Set the progress bar.
        setProgressDrawable(getResources().getDrawable(R.drawable.video_progress));
    }

    private void startProgressUpdates() {
        // Updates start only while visible. Otherwise onVisibilityChanged starts them later.
        if (getVisibility() == View.VISIBLE) {
            overlay.startLoading();
            post(progressUpdater);
        }
    }

    private void stopProgressUpdates() {
        overlay.stopLoading();
        removeCallbacks(progressUpdater);
    }

    /**
     * Pauses the position updates from the media player, for example while the player is
     * seeking, so the progress bar does not move back and forth.
     */
    public final void pauseAutoUpdate() {
        autoUpdate = false;
    }

    public final void resumeAutoUpdate() {
        autoUpdate = true;
    }

    /**
     * Update the progress bar with a new time.
     */
    public final long updatePosition() {
        if (duration != -1 && mediaPlayer != null) {
            try {
                // While paused, the current bar value is returned and neither the bar nor the
                // texts change.
                if (!autoUpdate)
                    return getProgress();

                long currentPos = mediaPlayer.getCurrentPosition();
                // A position of -1 falls through to the placeholder texts.
                if (currentPos != -1) {
                    if (duration > 0) {
                        // Progress is per mille of the duration: 30,000 ms of 90,000 ms gives 333.
                        // The long product avoids int overflow for positions past about 2,147,483
                        // ms.
                        setProgress((int) (1000 * currentPos / duration));
                    }

                    if (positionView != null) {
                        positionView.setText(Utils.formatDuration(currentPos));
                    }

                    if (durationView != null) {
                        durationView.setText(Utils.formatDuration((long) duration));
                    }

                    return currentPos;
                }
            } catch (Exception ex) {
                // Any failure falls through to the placeholder texts below.
                AppLogger.error(getClass(), "Error while communicating with service");
            }
        }

        if (positionView != null) {
            positionView.setText(getResources().getString(R.string.zero_zero));
        }

        if (durationView != null) {
            durationView.setText(getResources().getString(R.string.infinite));
        }

        // Returning 0 makes the updater wait a full second.
        return 0;
    }

    public final double getAverageCellularRate() {
        return overlay.getAverageCellularRate();
    }

    public final double getAverageWifiRate() {
        return overlay.getAverageWifiRate();
    }

    public final double getAverageBluetoothRate() {
        return overlay.getAverageBluetoothRate();
    }

    /**
     * Hides the thumb components. This makes the progress bar readonly.
     */
    public final void hideThumb() {
        thumbVisible = false;
        setThumb(getResources().getDrawable(R.drawable.empty));
        invalidate();
    }

    public final void showThumb() {
        thumbVisible = true;
        setThumb(getResources().getDrawable(R.drawable.video_progress_thumb));
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startProgressUpdates();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopProgressUpdates();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The overlay is drawn first so the track and thumb paint over it.
        overlay.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only forward while the thumb is shown and a listener is set.
        if (!thumbVisible || seekListener == null) {
            return;
        }

        seekListener.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        // Calculate the new size for this overlay drawable.
        Drawable ic_progress_pin = getResources().getDrawable(R.drawable.ic_progress_pin);
        int drawableWidth = ic_progress_pin.getIntrinsicWidth();
        int drawableHeight = getResources().getDimensionPixelSize(R.dimen.video_progress_thumb_internal_size);

        // The overlay spans the track between the pin half-widths and is centered vertically. For
        // example, height 48 with an 8 px inner size gives top 20 and bottom 28.
        overlay.setBounds(drawableWidth / 2,
                        (height - drawableHeight) / 2,
                        width - drawableWidth / 2,
                        (height + drawableHeight) / 2);
        super.onSizeChanged(width, height, oldW, oldH);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // With the thumb hidden nothing is forwarded and the updates keep running.
        if (!thumbVisible) {
            return;
        }

        // This stops the updater so playback does not move the thumb during a drag.
        // onStopTrackingTouch posts it again.
        removeCallbacks(progressUpdater);
        if (seekListener != null) {
            seekListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!thumbVisible) {
            return;
        }

        post(progressUpdater);
        if (seekListener != null) {
            seekListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startProgressUpdates();
            // The texts are refreshed right away instead of waiting for the first tick.
            updatePosition();
        } else {
            stopProgressUpdates();
        }
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        // This view is its own seek bar listener and forwards the events to this
        // listener.
        this.seekListener = l;
    }

    public void setWifiDown(TextView wifiDown) {
        overlay.setWifiRateText(wifiDown);
    }

    /**
     * Set the cellular download text view.
     * @param cellularDown The TextView to set with.
     */
    public void setCellularDown(TextView cellularDown) {
        overlay.setCellularRateText(cellularDown);
    }

    public void setBluetoothDown(TextView bluetoothDown) {
        overlay.setBluetoothRateText(bluetoothDown);
    }

    /**
     * Set the duration.
     * @param duration The duration in milliseconds.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Set the duration view.
     * @param durationView The duration
     */
    public void setDurationView(TextView durationView) {
        this.durationView = durationView;
    }

    /**
     * Sets the media player from which the progress bar reads the current position.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Sets the microcast used by the overlay to render the cache.
     */
    public void setMicroCast(RemoteBoostService microCast) {
        overlay.setMicroCast(microCast);
    }

    public void setPositionView(TextView positionView) {
        this.positionView = positionView;
    }

    public void setUri(String uri) {
        // Passes the URI to the cache overlay.
        overlay.setVideoUri(uri);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidateSelf() on the overlay would not redraw the view.
        return who == overlay || super.verifyDrawable(who);
    }

}
