package sw.videob.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import sw.videob.util.AppLogger;

/**
 * Runs on the background thread. Scanning starts before the discoverable request, which asks for
 * 120 seconds and returns under request code 1. A null service throws here and is logged.
 */
final class ManageGroupActivity$8 implements Runnable {
	private ManageGroupActivity activity;

	ManageGroupActivity$8(ManageGroupActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		try {
			activity.getBoostService().startListening();
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent
					.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
							120);
			activity.startActivityForResult(discoverableIntent, 1);
		} catch (Exception e) {
			AppLogger.logException(BrowserActivity.class,
					"Error reseting Bluetooth", e);
		}
	}
}
