/*
 * Starts the boost service listening, then asks the system to make this device's Bluetooth
 * discoverable.
 */
package sw.videob.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import sw.videob.util.AppLogger;

final class QuickPairDiscoverableRunnable implements Runnable {
    private BrowserActivity activity;

    QuickPairDiscoverableRunnable(BrowserActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        try {
            // Listening starts first; if it throws, the discoverable request is never made and the
            // error is only logged.
            this.activity.getBoostService().startListening();
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // This duration is in seconds, so the device is discoverable for two minutes.
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
            // The result comes back under request code 5, which keeps it apart from the 1 used by
            // AdvertiseDiscoverableRunnable.
            this.activity.startActivityForResult(intent, 5);
        } catch (Exception e) {
            AppLogger.logException(BrowserActivity.class, "Error reseting Bluetooth", e);
        }
    }
}
