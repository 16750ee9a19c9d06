/*
 * Routes each launch through stages kept in the default shared preferences. Until eula_accepted is
 * set, it shows the eula.txt asset with accept and reject buttons. Until done_quick_guide is set,
 * it shows a tap-by-tap guide overlay ending in bookmark buttons. After that it finishes at once
 * and opens BrowserActivity. Accepting saves the choices and relaunches this activity, so onCreate
 * rereads the flags and moves on, while any shared text or data URI from the incoming intent is
 * forwarded as EXTRA_TEXT.
 */
package sw.videob.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;

import sw.videob.R;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;

public class WelcomeActivity extends CustomActivity implements View.OnClickListener {
	
	/** Debug-log switch read by CodeValidationTask; off. */
	static boolean started = false;
	
	/**
	 * Builds a fresh ACTION_SEND intent for this same activity, so the shared link survives the
	 * licence step.
	 */
	final void restartWithShareIntent(){
		final Intent resumeIntent = new Intent(this.getApplicationContext(), WelcomeActivity.class);
		resumeIntent.setAction(Intent.ACTION_SEND);
		// EXTRA_TEXT takes precedence; the data URI, as a string, is used only when no text extra
		// exists, and with neither the relaunch carries no extra.
		if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString(Intent.EXTRA_TEXT)!= null){
			resumeIntent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getExtras().getString(Intent.EXTRA_TEXT));
		} else if (this.getIntent().getData() != null) {
			resumeIntent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getData().toString());			
		} 
		this.finish();
		startActivity(resumeIntent);
	}
		
	/**
	 * Forwards the incoming share the same way as restartWithShareIntent. When neither EXTRA_TEXT
	 * nor data is present it adds a marker extra with an empty value, so the browser intent always
	 * carries one of the two keys.
	 */
	final void openBrowser(){
		final Intent browserIntent = new Intent(this.getApplicationContext(), BrowserActivity.class);
		browserIntent.setAction(Intent.ACTION_SEND);
		AppLogger.error(WelcomeActivity.class, "Starting browser. Intent action=" + this.getIntent().getAction() + " data=" + this.getIntent().getData());
		if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString(Intent.EXTRA_TEXT)!= null){
			browserIntent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getExtras().getString(Intent.EXTRA_TEXT));
		} else if (this.getIntent().getData() != null) {
			browserIntent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getData().toString());			
		} else {
			browserIntent.putExtra("shoelacewireless.videobee.ui.BrowserActivty.INVOKDED_FROM_INSIDE", "");
		}
		this.finish();
		// Placed right after finish, so this activity closes without a window animation.
		overridePendingTransition(0, 0);
		startActivity(browserIntent);
	}
	
	@Override
	public void onClick(View src) {
		if (src.getId() == R.id.button_accept){
			// Both buttons are disabled at once, so further taps cannot save again or reject while
			// the relaunch is pending.
			findViewById(R.id.button_accept).setEnabled(false);
			findViewById(R.id.button_reject).setEnabled(false);
			final boolean enableCrashReport = ((CheckBox) findViewById(R.id.accept_reports)).isChecked();
			SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
			preferences.putBoolean("reporting_enabled", enableCrashReport);
			preferences.putBoolean("eula_accepted", true);
			// apply updates the in-memory preferences immediately, so the relaunched instance
			// reads eula_accepted as true even before the disk write completes.
			preferences.apply();
			Analytics.setEnabled(enableCrashReport);
			
			restartWithShareIntent();
		} else if (src.getId() == R.id.button_reject) {
			// Rejecting only finishes. eula_accepted stays false, so the licence screen appears
			// again on the next launch.
			this.finish();
		} else if (src.getId() == R.id.button_verify){
			// The code is taken exactly as typed, without trimming, and checked asynchronously by
			// CodeValidationTask.
			final String activationCode = ((EditText)findViewById(R.id.code)).getText().toString();
			final CodeValidationTask task = new CodeValidationTask(this, this, getString(R.string.verifying_beta_code), activationCode);
			task.execute();
		} else if (src.getId() == R.id.landing_button_my_videos_overlay){
			// Each guide tap hides the current overlay button, reveals the next and puts the same
			// text in both description views. The order is my-videos, streaming-mode,
			// quick-connect, then the bookmark overlay.
			findViewById(R.id.landing_button_my_videos_overlay).setVisibility(View.INVISIBLE);
			findViewById(R.id.landing_button_select_streaming_mode_overlay).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.guide_description)).setText(R.string.choose_networks_guide);
			((TextView) findViewById(R.id.guide_description_overlay)).setText(R.string.choose_networks_guide);			
		} else if (src.getId() == R.id.landing_button_select_streaming_mode_overlay){
			findViewById(R.id.landing_button_select_streaming_mode_overlay).setVisibility(View.INVISIBLE);
			findViewById(R.id.landing_button_quick_connect_overlay).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.guide_description)).setText(R.string.connect_to_friends_guide);	
			((TextView) findViewById(R.id.guide_description_overlay)).setText(R.string.connect_to_friends_guide);
		}  else if (src.getId() == R.id.landing_button_quick_connect_overlay){
			// The last step reveals the bookmark overlay and attaches the listener that ends the
			// guide.
			findViewById(R.id.landing_button_quick_connect_overlay).setVisibility(View.INVISIBLE);
			((LinearLayout) findViewById(R.id.bookmarksViewOverlay)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.guide_description)).setText(R.string.enjoy_faster_streaming_guide);
			((TextView) findViewById(R.id.guide_description_overlay)).setText(R.string.enjoy_faster_streaming_guide);
			// Any bookmark tap finishes the guide and opens the browser
			final View.OnClickListener openBrowser = new View.OnClickListener(){
				
				// Holds the enclosing activity so onClick can reach its preferences and
				// openBrowser.
				private WelcomeActivity activity = WelcomeActivity.this;

				@Override
				public final void onClick(final View v) {
					final SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(activity).edit();
					// Saved before the hand-off, so later launches skip the guide and reach
					// openBrowser directly from onCreate.
					editor.putBoolean("done_quick_guide", true);
					editor.apply();
					activity.openBrowser();
				}
				
			};
			// Every bookmark overlay shares one listener that passes no site. What the browser
			// receives depends only on this activity's incoming intent.
			findViewById(R.id.bookmark_youtube_overlay).setOnClickListener(openBrowser);
			findViewById(R.id.bookmark_yahoo_overlay).setOnClickListener(openBrowser);
			findViewById(R.id.bookmark_vimeo_overlay).setOnClickListener(openBrowser);
			findViewById(R.id.bookmark_metacafe_overlay).setOnClickListener(openBrowser);
			findViewById(R.id.bookmark_dailymotion_overlay).setOnClickListener(openBrowser);
			findViewById(R.id.bookmark_ustream_overlay).setOnClickListener(openBrowser);
			findViewById(R.id.bookmark_zing_overlay).setOnClickListener(openBrowser);
			findViewById(R.id.bookmark_nct_overlay).setOnClickListener(openBrowser);					  
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The crash-report choice saved with the licence (on until one is saved) holds on every launch.
		Analytics.setEnabled(preferences.getBoolean("reporting_enabled", true));
		if (!preferences.getBoolean("eula_accepted", false)){
			setContentView(R.layout.welcome);
			final StringBuilder eula = new StringBuilder();
			try {
				// Read one char at a time in the platform default charset. On an IOException,
				// whatever text was read before the failure is still shown.
				final InputStreamReader reader = new InputStreamReader(getAssets().open("eula.txt"));
				int b = 0;
				while ((b = reader.read()) != -1){
					eula.append((char) b);
				}
				reader.close();
			} catch (IOException e) {
				AppLogger.logException(WelcomeActivity.class, "Error while reading eula", e);
			}
			final TextView eulaView = (TextView) findViewById(R.id.eula);
			eulaView.setText(eula.toString());
			eulaView.setMovementMethod(ScrollingMovementMethod.getInstance());
		} else if (!preferences.getBoolean("done_quick_guide", false)){
			// Guide stage, reached only once the licence has been accepted.
			setContentView(R.layout.quick_guide);
			// Which bookmarks are shown depends on the platform version
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				// Below API 14, three bookmarks are removed from both the base and overlay rows,
				// and the four second-row padding views are shown.
				findViewById(R.id.bookmark_ustream).setVisibility(View.GONE);
				findViewById(R.id.bookmark_ustream_overlay).setVisibility(View.GONE);
				findViewById(R.id.bookmark_yahoo).setVisibility(View.GONE);
				findViewById(R.id.bookmark_yahoo_overlay).setVisibility(View.GONE);
				findViewById(R.id.bookmark_vimeo).setVisibility(View.GONE);
				findViewById(R.id.bookmark_vimeo_overlay).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_left).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_2nd_row_padding_right).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_2nd_row_padding_left_overlay).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_2nd_row_padding_right_overlay).setVisibility(View.VISIBLE);
			} else if (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
				// API 16 and later show all three bookmarks and remove the padding views.
				findViewById(R.id.bookmark_ustream).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_ustream_overlay).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_yahoo).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_yahoo_overlay).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_vimeo).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_vimeo_overlay).setVisibility(View.VISIBLE);
				findViewById(R.id.bookmark_2nd_row_padding_left).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_right).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_left_overlay).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_right_overlay).setVisibility(View.GONE);
			} else {
				// Only API 14 and 15 reach here: two bookmarks are removed, bookmark_yahoo keeps
				// the visibility set in the layout, and the padding views are removed.
				findViewById(R.id.bookmark_ustream).setVisibility(View.GONE);
				findViewById(R.id.bookmark_ustream_overlay).setVisibility(View.GONE);
				findViewById(R.id.bookmark_vimeo).setVisibility(View.GONE);
				findViewById(R.id.bookmark_vimeo_overlay).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_left).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_right).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_left_overlay).setVisibility(View.GONE);
				findViewById(R.id.bookmark_2nd_row_padding_right_overlay).setVisibility(View.GONE);
			}
			// Only the guide stage records this event; the licence and browser paths never log it.
			Analytics.logTimedEvent("Guide_Activity", true);
		} else {
			// With both flags set, no layout is ever inflated: the activity finishes and hands off
			// straight away.
			openBrowser();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
