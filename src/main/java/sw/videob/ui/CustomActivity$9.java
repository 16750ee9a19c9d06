package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

final class CustomActivity$9 implements DialogInterface.OnClickListener {
	/* package */CustomActivity$9(final CustomActivity activity) {
		
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		dialog.cancel();
		Analytics.logEvent("Tap_Refuse_Shared_Video");
	}
}
