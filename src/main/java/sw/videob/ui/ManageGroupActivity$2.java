package sw.videob.ui;

import android.content.Intent;

import sw.videob.R;

/**
 * Runs on the main looper after the delayed post. Null extras are passed to JoinGroupTask
 * unchanged.
 */
final class ManageGroupActivity$2 implements Runnable {
	private ManageGroupActivity activity;
	private final Intent intent;

	ManageGroupActivity$2(ManageGroupActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public final void run() {
		new JoinGroupTask(activity, intent
				.getStringExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.NICKNAME_EXTRA"),
				intent
						.getStringExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.ADDRESS_EXTRA"))
				.execute();
		activity.showToast(activity.getString(R.string.joining));
	}
}
