package sw.videob.ui;

import android.content.DialogInterface;
import android.content.Intent;

import sw.videob.stats.Analytics;

final class CustomActivity$6 implements DialogInterface.OnClickListener {
	private final String sharedText;
	private CustomActivity activity;
	
	CustomActivity$6(final CustomActivity activity, final String sharedText) {
		this.activity = activity;
		this.sharedText = sharedText; 
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		final Intent intent = new Intent(activity.getApplicationContext(), BrowserActivity.class);
		intent.putExtra(Intent.EXTRA_TEXT, sharedText.toString());
		intent.setAction(Intent.ACTION_SEND);
		activity.startActivity(intent);
		dialog.dismiss();
		Analytics.logEvent("Tap_Accept_Shared_Page");
	}
}
