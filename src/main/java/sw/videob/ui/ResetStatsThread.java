/*
 * Cancels a join on the browser activity's boost service, on a thread of its own.
 */
package sw.videob.ui;

import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

final class ResetStatsThread extends Thread {
    private BrowserActivity activity;

    ResetStatsThread(BrowserActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        try {
            RemoteBoostService boostService = this.activity.getBoostService();
            // A null service leaves nothing to call, so the thread just ends.
            if (boostService != null) {
                boostService.cancelJoin();
            }
        } catch (Exception e) {
            AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
        }
    }
}
