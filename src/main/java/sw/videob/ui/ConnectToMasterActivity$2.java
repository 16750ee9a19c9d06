package sw.videob.ui;

import android.view.View;

import sw.videob.util.AppLogger;

/**
 * Refresh button handler that makes the same pause call as onServiceBound. Errors are only logged,
 * under this class's name.
 */
final class ConnectToMasterActivity$2 implements View.OnClickListener {
    private ConnectToMasterActivity activity;

    ConnectToMasterActivity$2(ConnectToMasterActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        try {
            this.activity.getBoostService().discoverMasters();
        } catch (Exception e) {
            AppLogger.error(this.getClass(), "Error while loading available masters");
        }
    }
}
