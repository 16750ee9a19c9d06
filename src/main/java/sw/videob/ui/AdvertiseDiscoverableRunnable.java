/*
 * Starts listening on the boost service, then asks the system to make this device Bluetooth
 * discoverable, with the outcome returning to the activity through startActivityForResult. A
 * failure in either step is only logged.
 */
package sw.videob.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import sw.videob.util.AppLogger;

final class AdvertiseDiscoverableRunnable implements Runnable {
    private BrowserActivity activity;

    AdvertiseDiscoverableRunnable(BrowserActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        try {
            this.activity.getBoostService().startListening();
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // The discoverable window requested is 120 seconds.
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
            // Request code 1 separates this result from the 5 used by
            // QuickPairDiscoverableRunnable.
            this.activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            AppLogger.error(BrowserActivity.class, "Error reseting Bluetooth");
        }
    }
}
