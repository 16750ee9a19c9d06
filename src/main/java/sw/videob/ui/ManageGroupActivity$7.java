package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.stats.Analytics;

/**
 * setCancelable(false) only blocks back and outside taps, so cancel() here still closes the
 * dialog.
 */
final class ManageGroupActivity$7 implements DialogInterface.OnClickListener {
	ManageGroupActivity$7(ManageGroupActivity manageGroupActivity) {
	}

	public final void onClick(DialogInterface dialog, int id) {
		Analytics.logEvent("Tap_Update_Nickname_Cancel");
		dialog.cancel();
	}
}
