// Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, which no
// registry serves. Written from the app's calls only: a menu view lies behind the content view;
// toggle() slides the content right (leaving the behind offset of it on screen) to uncover the
// menu and back, isMenuShowing() tells which, a drag from the left margin (touch mode 0, the margin
// threshold wide) or anywhere (mode 1) opens it, a tap on the uncovered content or a drag back
// closes it, and the shadow drawable is drawn the shadow width wide along the content's left edge.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
    private static final int TOUCHMODE_MARGIN = 0;
    private static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int marginThreshold;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private boolean menuShowing;

    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(View.INVISIBLE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginThreshold = (int) (48 * getResources().getDisplayMetrics().density);
    }

    /**
     * Any int is stored here, while the library accepts only its margin, fullscreen and none modes
     * and throws for any other. With another value here, mayStartDrag matches neither mode, so no
     * drag opens the menu, though a drag can still close it.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setTouchmodeMarginThreshold(int pixels) {
        marginThreshold = pixels;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /**
     * Moves the content to its end position in one step, while the library's toggle() animates the
     * slide by default.
     */
    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Package-private here and without animation, whereas the library offers public showMenu() and
     * showContent() that scroll smoothly.
     */
    void showMenu() {
        menuShowing = true;
        setContentOffset(menuWidth());
    }

    void showContent() {
        menuShowing = false;
        setContentOffset(0);
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void setContentOffset(float offset) {
        above.setTranslationX(offset);
        behind.setVisibility(offset > 0 || menuShowing ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        above.layout(0, 0, r - l, b - t);
        behind.layout(0, 0, behind.getMeasuredWidth(), b - t);
        if (!dragging) {
            setContentOffset(menuShowing ? menuWidth() : 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float offset = above.getTranslationX();
        if (shadowDrawable != null && shadowWidth > 0 && offset > 0) {
            int right = (int) offset;
            shadowDrawable.setBounds(right - shadowWidth, 0, right, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    private boolean mayStartDrag(float x) {
        if (menuShowing) {
            return x >= above.getTranslationX();
        }
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        return touchModeAbove == TOUCHMODE_MARGIN && x <= marginThreshold;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // While the menu is open, a touch on the uncovered strip of content belongs to
                // the menu, not to the content underneath.
                return tracking && menuShowing;
            case MotionEvent.ACTION_MOVE:
                if (tracking && isHorizontalDrag(ev)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                tracking = false;
                return false;
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startOffset = above.getTranslationX();
        tracking = mayStartDrag(downX);
        dragging = false;
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        boolean rightward = menuShowing ? dx < -touchSlop : dx > touchSlop;
        return rightward && Math.abs(dx) > Math.abs(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                if (!dragging && isHorizontalDrag(ev)) {
                    dragging = true;
                }
                if (dragging) {
                    float offset = Math.max(0, Math.min(menuWidth(), startOffset + ev.getX() - downX));
                    above.setTranslationX(offset);
                    behind.setVisibility(View.VISIBLE);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!tracking) {
                    return false;
                }
                if (dragging) {
                    // The content settles on the side it was dragged more than halfway to.
                    if (above.getTranslationX() > menuWidth() / 2f) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (menuShowing) {
                    showContent();
                }
                tracking = false;
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                dragging = false;
                setContentOffset(menuShowing ? menuWidth() : 0);
                return true;
            default:
                return tracking;
        }
    }
}
