package sw.videob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sw.videob.R;
import sw.videob.util.Utils;

/**
 * Keeps the scanning flag, the refresh item and the progress spinner in step with scan broadcasts.
 * Unknown actions are ignored.
 */
final class ConnectToMasterActivity$1 extends BroadcastReceiver {
    private ConnectToMasterActivity activity;

    ConnectToMasterActivity$1(ConnectToMasterActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("shoelacewireless.videobee.BluetoothConnector.MASTER_FOUND_INTENT".equals(action)) {
            // A found master only refreshes the list and leaves the scan state unchanged.
            this.activity.adapter.notifyDataSetChanged();
        } else {
            if ("shoelacewireless.videobee.BoostService.MASTER_SCAN_FINISHED".equals(action)) {
                // The flag must be set before the invalidate call, because onCreateOptionsMenu
                // reads it to choose the refresh item's visibility.
                this.activity.scanning = false;
                this.activity.supportInvalidateOptionsMenu();
                this.activity.setSupportProgressBarIndeterminateVisibility(false);
                Utils.showToast(this.activity, this.activity.getString(R.string.finished_scanning), 0, 87);
            } else {
                if ("shoelacewireless.videobee.BoostService.MASTER_SCAN_STARTED".equals(action)) {
                    // Set before the invalidate call for the same reason as on finish.
                    this.activity.scanning = true;
                    this.activity.supportInvalidateOptionsMenu();
                    this.activity.setSupportProgressBarIndeterminateVisibility(true);
                    Utils.showToast(this.activity, this.activity.getString(R.string.now_scanning), 0, 87);
                    // The list is also refreshed when a scan starts.
                    this.activity.adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
