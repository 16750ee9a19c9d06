package sw.videob.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sw.videob.R;
import sw.videob.ui.videoplayer.VideoPlayerActivity;
import sw.videob.util.AppLogger;

/**
 * Shows toasts for scan-mode changes only while hosting, and posts notifications for service
 * broadcasts. Every path ends with a view refresh, except the early returns in the scan-mode
 * branch.
 */
final class ManageGroupActivity$1 extends BroadcastReceiver {
	private ManageGroupActivity activity;
	
	ManageGroupActivity$1(ManageGroupActivity activity) {
			this.activity = activity;
		}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
			try {
				// Returning here also skips the final refresh.
				if (activity.getBoostService() == null
						|| !activity.getBoostService().isMaster())
					return;
			} catch (Exception e) {
				AppLogger.logException(
						VideoPlayerActivity.class,
						"Error while communicating with microcast",
						e);
				return;
			}
			// Scan mode NONE matches neither branch and shows no toast.
			if (intent
					.getExtras()
					.getInt(BluetoothAdapter.EXTRA_SCAN_MODE) == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
				String text = activity
						.getString(R.string.status_group_hidden);
				activity.showToast(text);
			} else if (intent.getExtras().getInt(
					BluetoothAdapter.EXTRA_SCAN_MODE) == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				String text = activity
						.getString(R.string.status_group_visible);
				activity.showToast(text);
			}
		} else if (action
				.equals("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT")) {
			// only the view refresh below is needed
		} else if (action
				.equals("shoelacewireless.videobee.BoostService.START_MASTER_NOTIFICATION_INTENT")) {
			BrowserActivity.showLaunchNotification(activity);
		} else if (action
				.equals("shoelacewireless.videobee.BoostService.START_SLAVE_NOTIFICATION_INTENT")) {
			BrowserActivity.showConnectingNotification(activity);
		} else if (action
				.equals("shoelacewireless.videobee.BoostService.UPDATE_SLAVE_NOTIFICATION_INTENT")) {
			String name = intent
					.getStringExtra("shoelacewireless.videobee.BoostService.MASTER_NAME_EXTRA");
			BrowserActivity
					.showConnectedNotification(activity, name);
		}
		activity.refreshGroupViews();
	}
}
