// Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper,
// which no registry serves. Written from the app's calls only (ui/CustomSlidingActivity): onCreate
// makes the SlidingMenu; registerAboveContentView registers the content view and
// setBehindContentView the menu view (their layout params are not used); onPostCreate puts the
// SlidingMenu in the content view's place with the content inside it (and reopens the menu if it
// was open when the state was saved); onKeyUp closes an open menu on BACK; showContent shows the
// content; findViewById also searches the menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {
    private static final String MENU_OPEN = "SlidingActivityHelper.open";

    private final Activity activity;
    private SlidingMenu slidingMenu;
    private View viewAbove;
    private View viewBehind;

    public SlidingActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        slidingMenu = new SlidingMenu(activity);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        if (viewAbove == null || viewBehind == null) {
            throw new IllegalStateException("Both the content view and the menu view must be set in onCreate");
        }
        ViewGroup parent = (ViewGroup) viewAbove.getParent();
        if (parent != null && slidingMenu.getParent() == null) {
            int index = parent.indexOfChild(viewAbove);
            ViewGroup.LayoutParams params = viewAbove.getLayoutParams();
            parent.removeView(viewAbove);
            slidingMenu.setContent(viewAbove);
            parent.addView(slidingMenu, index, params);
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean(MENU_OPEN, false)) {
            slidingMenu.toggle();
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            showContent();
            return true;
        }
        return false;
    }

    public void showContent() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        }
    }

    public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
        viewAbove = view;
    }

    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        viewBehind = view;
        slidingMenu.setMenu(view);
    }

    public View findViewById(int id) {
        return viewBehind == null ? null : viewBehind.findViewById(id);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(MENU_OPEN, slidingMenu.isMenuShowing());
    }
}
