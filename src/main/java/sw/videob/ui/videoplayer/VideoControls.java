/*
 * A bar of controls that slides down out of view when hidden, slides up into view when shown, and
 * hides itself after five minutes without touches. setVisibility stores the requested state in a
 * field that getVisibility returns, while the real View state stays VISIBLE through the 500 ms
 * slide-out and turns GONE only in onAnimationEnd. One hide runnable is posted on attach, on
 * becoming visible and at the end of a touch gesture, and removed on detach, on touch down, on
 * hiding and by cancelHide.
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

public class VideoControls extends LinearLayout {

    /**
     * Goes through the overridden setVisibility, so a timed hide animates like any other hide.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    /**
     * Last requested visibility, not the state View itself holds. It starts at 0, which is
     * View.VISIBLE, so getVisibility reports visible until setVisibility is first called.
     */
    private int visibility;

    public VideoControls(Context context) {
        this(context, null);
    }

    public VideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels a pending hide of this control.
     */
    public final void cancelHide() {
        // Only removes the queued hide; the next change to VISIBLE, attach while visible or
        // finished gesture schedules it again.
        this.removeCallbacks(hideRunnable);
    }

    @Override
    public int getVisibility() {
        // Returns the request, so callers see GONE as soon as a slide-out starts, while the view
        // is still drawn.
        return visibility;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Checks the latest request, so a GONE asked for while any animation ran is applied here;
        // a VISIBLE request at that point leaves the view as it is.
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
        this.removeCallbacks(hideRunnable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns false, so children still receive every event; the layout only watches the
        // gesture to pause and restart the hide timer.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Do not hide the controls while the user is touching them.
            this.removeCallbacks(hideRunnable);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.postDelayed(hideRunnable, 300000);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims gestures that no child takes, so the layout keeps receiving their
        // up or cancel event and the touch is not passed on to the parent.
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.postDelayed(hideRunnable, 300000);
        }

        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hide after 5 minutes without interaction.
        if (visibility == View.VISIBLE) {
            // Removing first keeps a single hide pending when the view becomes visible again.
            this.removeCallbacks(hideRunnable);
            this.postDelayed(hideRunnable, 300000);
        } else {
            // Also runs when an ancestor is hidden, since changedView may be another view.
            this.removeCallbacks(hideRunnable);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Only change the visibility when no animation is running.
        this.visibility = visibility;
        // While an animation runs, only the field changes; onAnimationEnd applies a pending GONE.
        if (this.getAnimation() == null) {
            // Example: GONE while shown starts a 500 ms slide down by the view's own height,
            // speeding up, and the real state stays VISIBLE until onAnimationEnd.
            if (visibility == GONE && super.getVisibility() == View.VISIBLE) {
                // Slide out downwards
                TranslateAnimation slideOut = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                slideOut.setDuration(500);
                slideOut.setInterpolator(new AccelerateInterpolator());
                this.startAnimation(slideOut);
            } else if (visibility == VISIBLE && super.getVisibility() == View.GONE) {
                // Slide in from below
                TranslateAnimation slideIn = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                slideIn.setInterpolator(new DecelerateInterpolator());
                slideIn.setDuration(500);
                this.startAnimation(slideIn);
                // Made visible at once so the slide-in, starting one view height below, can be
                // drawn.
                super.setVisibility(VISIBLE);
            } else {
                // Covers INVISIBLE, showing from INVISIBLE and requests that match the current
                // state; these change without animation.
                super.setVisibility(visibility);
            }
        }
    }
}
