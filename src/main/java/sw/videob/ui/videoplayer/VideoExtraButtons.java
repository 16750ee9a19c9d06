/*
 * A row of extra buttons that slides up out of view when hidden, slides down into view when shown,
 * and hides itself after five minutes without touches, like VideoControls but in the opposite
 * direction. The visibility field holds the requested state returned by getVisibility, while the
 * real View state stays VISIBLE through the 500 ms slide-out until onAnimationEnd applies GONE.
 * One hide runnable is queued on attach, on becoming visible and after finished gestures, and
 * removed on detach, on touch down and on hiding; this class has no cancelHide.
 */
package sw.videob.ui.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class VideoExtraButtons extends LinearLayout {

    /**
     * Starts at 0, equal to View.VISIBLE, so the view counts as visible before any call to
     * setVisibility.
     */
    private int      visibility;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through postDelayed and calls the overridden setVisibility, so
            // it animates.
            setVisibility(View.GONE);
        }
    };

    public VideoExtraButtons(Context context) {
        this(context, null);
    }

    public VideoExtraButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getVisibility() {
        return visibility;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // A GONE requested while a slide ran is applied only here, when the animation ends.
        if (visibility == View.GONE) {
            super.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If visible when attached, schedule the hiding.
        if (getVisibility() == View.VISIBLE) {
            this.removeCallbacks(hideRunnable);
            this.postDelayed(hideRunnable, 300000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps the runnable from firing against a detached view; attaching while visible posts it
        // again.
        this.removeCallbacks(hideRunnable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Do not hide the buttons while the user is touching them.
            this.removeCallbacks(hideRunnable);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.postDelayed(hideRunnable, 300000);
        }

        // False lets the buttons get every event; the layout only pauses the timer on down and
        // restarts it on up or cancel.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.postDelayed(hideRunnable, 300000);
        }

        // Consumes touches on the empty parts of the row so they do not reach the parent, and the
        // gesture's up event still restarts the timer.
        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hide after 5 minutes without interaction.
        if (visibility == View.VISIBLE) {
            this.removeCallbacks(hideRunnable);
            this.postDelayed(hideRunnable, 300000);
        } else {
            // Stops the timer whenever this view or an ancestor stops being visible.
            this.removeCallbacks(hideRunnable);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Only change the visibility when no animation is running.
        this.visibility = visibility;
        // If an animation is running, the request is only stored and the current slide finishes
        // unchanged.
        if (this.getAnimation() == null) {
            // Example: a 100 px tall row hidden while shown moves from 0 to -100 px over 500 ms,
            // speeding up, before onAnimationEnd removes it.
            if (visibility == GONE && super.getVisibility() == View.VISIBLE) {
                // Slide out upwards
                TranslateAnimation slideOut = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                slideOut.setDuration(500);
                slideOut.setInterpolator(new AccelerateInterpolator());
                this.startAnimation(slideOut);
            } else if (visibility == VISIBLE && super.getVisibility() == View.GONE) {
                // Slide in from above
                TranslateAnimation slideIn = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                slideIn.setInterpolator(new DecelerateInterpolator());
                slideIn.setDuration(500);
                this.startAnimation(slideIn);
                // Shown at once so the slide from one height above can be drawn.
                super.setVisibility(VISIBLE);
            } else {
                // INVISIBLE, showing from INVISIBLE and repeats of the current state take effect
                // at once, without animation.
                super.setVisibility(visibility);
            }
        }
    }

}
