/*
 * Adds a sliding menu behind the content of CustomActivity by delegating to SlidingActivityHelper.
 * onCreate creates the helper, and the key, post-create and save-state callbacks forward to it.
 * Every setContentView variant ends in the three-argument form, which sets the content and
 * registers that view with the helper. slidingHelper is null until onCreate runs, so the
 * delegating methods must not be called before then.
 */
package sw.videob.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;

public class CustomSlidingActivity extends CustomActivity {
	private SlidingActivityHelper slidingHelper;

	public final void setBehindContentLayout(final int resource) {
		setBehindContentView(getLayoutInflater().inflate(resource, null));
	}

	@Override
	public View findViewById(final int resource) {
		final View view = super.findViewById(resource);
		// The activity's own views are searched first; only ids not found there are looked up
		// through the helper, for example inside the behind view.
		return view == null ? slidingHelper.findViewById(resource) : view;
	}

	public final SlidingMenu getSlidingMenu() {
		return slidingHelper.getSlidingMenu();
	}

	public final void showContent() {
		slidingHelper.showContent();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingHelper = new SlidingActivityHelper(this);
		// Runs after super.onCreate, so the service binding in CustomActivity is already requested
		// when the helper is set up.
		slidingHelper.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// The helper gets the key first; super handles it only when the helper does not consume
		// it.
		boolean handled = slidingHelper.onKeyUp(keyCode, event);
		if (!handled)
			handled = super.onKeyUp(keyCode, event);
		return handled;
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		slidingHelper.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		slidingHelper.onSaveInstanceState(outState);
	}

	public void setBehindContentView(final View behindView) {
		// The behind view always fills the menu area.
		slidingHelper.setBehindContentView(behindView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(final int resource) {
		final View view = getLayoutInflater().inflate(resource, null);
		// Both narrower overloads funnel into the three-argument form with MATCH_PARENT params, so
		// the helper sees every content view.
		setContentView(view);
	}

	@Override
	public void setContentView(final View view) {
		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(view, layoutParams);
	}

	@Override
	public void setContentView(final View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		// Must follow super.setContentView so the helper registers a view that is already attached
		// as the activity content.
		slidingHelper.registerAboveContentView(view, params);
	}
}
