/*
 * Builds a plain-text bug report from the user's message and hands it to FeedbackSendTask. The
 * report holds an optional email, an optional URI from the launching intent, and the date, OS
 * version, app version, phone model and carrier.
 */
package sw.videob.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;

import sw.videob.R;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

public class FeedbackActivity extends CustomActivity implements
		View.OnClickListener {
	public void onClick(View view) {
		EditText editText = ((EditText) findViewById(R.id.text_report));

		// Messages shorter than 8 characters are rejected with a toast and nothing is sent.
		if (editText.getText().length() < 8) {
			Utils.showToast(this, getString(R.string.bad_feedback), Toast.LENGTH_LONG, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
		} else {
			EditText editText_email = ((EditText) findViewById(R.id.text_email));

			StringBuilder stringBuilder = new StringBuilder();
			// The email line is added only when the field is non-empty.
			if (!editText_email.getText().toString().equals("")) {
				stringBuilder.append("**email:** " + editText_email.getText() + "\n");
			}

			// The checkbox decides whether the intent's URL extra is added to the report, and the
			// same flag is passed to the task.
			final boolean emailAppUrl = ((CheckBox) findViewById(R.id.checkbox_send_stats)).isChecked();
			if (emailAppUrl)
				stringBuilder.append("**uri:** "
						+ getIntent().getStringExtra(
								"com.shoelacewireless.videobee.util.ReportBugActivity.URL_EXTRA") + "\n");

			final String carrierName = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

			// Stays empty if the package lookup fails, so the report still goes out with a blank
			// version.
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				AppLogger.error(FeedbackActivity.class, "Could not find app versionName");
			}

			final StringBuilder emailMessageBuilder = stringBuilder.append("**date:** " + new Date() + "\n")
					.append("**android_version:** " + Build.VERSION.RELEASE + "\n")
					.append("**videobee_version:** " + versionName + "\n")
					.append("**phone_model:** " + Build.MODEL + "\n")
					.append("**carrier_name:** " + carrierName + "\n")
					.append("**message:**" + "\n")
					.append("\n")
					.append(editText.getText() + "\n")
					.append("\n");

			final FeedbackSendTask feedbackSendTask = new FeedbackSendTask(this, emailMessageBuilder.toString(), emailAppUrl);

			feedbackSendTask.execute(new String[0]);

			Analytics.logEvent("Tap_Send_Feedback");
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check theme
		if (BrowserActivity.getCurrentTheme() == 0) {
			this.setContentView(R.layout.ac_feedback);
		} else {
			this.setContentView(R.layout.ac_feedback_dark);
		}
		findViewById(R.id.button_report).setOnClickListener(this);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		Analytics.endTimedEvent("Feedback_Activity");
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		Analytics.logTimedEvent("Feedback_Activity", true);
	}
}
