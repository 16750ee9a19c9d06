/*
 * Shows an About screen whose layout follows the current browser theme and turns taps on six links
 * into an analytics event followed by an outgoing intent. Web links open through ACTION_VIEW,
 * feedback opens FeedbackActivity inside the app, and email goes through a chooser. onCreate must
 * inflate the layout before the links can be found and given this activity as their shared click
 * listener. onClick then dispatches on the tapped view's id.
 */
package sw.videob.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import sw.videob.R;
import sw.videob.stats.Analytics;

public class AboutVideoBeeActivity extends CustomActivity implements View.OnClickListener {
	/**
	 * Each branch logs its event before starting the intent, so the tap is counted before the
	 * launch is tried; an id that matches no branch does nothing.
	 */
	@Override
	public void onClick(View view) {
		// "Give us a review"
		if (view.getId() == R.id.about_link_give_review) {
			Analytics.logEvent("Tap_About_Give_Review");
			Intent intent = new Intent();
			intent.setData(Uri.parse(getString(R.string.update_url)));
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			// The toast is shown after the review page has been launched.
			showToast(getString(R.string.help_videobee_with_5stars));
		}
		// Give feedback.
		else if (view.getId() == R.id.about_link_give_feedback) {
			Analytics.logEvent("Tap_About_Give_Feedback");
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		}
		// Visit us.
		else if (view.getId() == R.id.about_link_visit_us) {
			Analytics.logEvent("Tap_About_Visit_Us");
			Intent intent = new Intent();
			intent.setData(Uri.parse(getString(R.string.shoelace_website)));
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
		// Email us.
		else if (view.getId() == R.id.about_link_email_us) {
			Analytics.logEvent("Tap_About_Email_Us");
			final Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", getString(R.string.shoelace_email), null));
			// Only this branch catches ActivityNotFoundException, so when no app handles mailto
			// the user sees a toast instead of the exception leaving onClick.
			try {
				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.send_mail_title)));
			} catch (ActivityNotFoundException e) {
				showToast(getString(R.string.no_email_client));
			}

		}
		// Like us.
		else if (view.getId() == R.id.about_link_like_us) {
			Analytics.logEvent("Tap_About_Like_Us");
			Intent intent = new Intent();
			intent.setData(Uri.parse(getString(R.string.shoelace_facebook_url)));
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
		// Follow us.
		else if (view.getId() == R.id.about_link_follow_us) {
			Analytics.logEvent("Tap_About_Follow_Us");
			Intent intent = new Intent();
			intent.setData(Uri.parse(getString(R.string.shoelace_twitter_url)));
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 selects the light layout and any other value selects about_dark; both layouts
		// need every link id used below, because each lookup result is used directly.
		int theme = BrowserActivity.getCurrentTheme();
		// Set layout.
		if(theme == 0) {
			setContentView(R.layout.about);	
		}
		else
		{
			setContentView(R.layout.about_dark);
		}
		// Attach click listener.
		findViewById(R.id.about_link_give_review).setOnClickListener(this);
		findViewById(R.id.about_link_give_feedback).setOnClickListener(this);
		findViewById(R.id.about_link_visit_us).setOnClickListener(this);
		findViewById(R.id.about_link_email_us).setOnClickListener(this);
		findViewById(R.id.about_link_like_us).setOnClickListener(this);
		findViewById(R.id.about_link_follow_us).setOnClickListener(this);
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
