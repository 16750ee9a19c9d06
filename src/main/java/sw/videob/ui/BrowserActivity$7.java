package sw.videob.ui;

import android.content.Intent;

import sw.videob.util.AppLogger;

final class BrowserActivity$7 implements Runnable {
    private BrowserActivity activity;

    BrowserActivity$7(BrowserActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        try {
            // A null service throws here, and the discoverability request is then skipped.
            this.activity.getBoostService().startListening();
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
            intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 120);
            // Request code 1 separates this result from the 5 used by BrowserActivity$6.
            this.activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            AppLogger.error(BrowserActivity.class, "Error reseting Bluetooth");
        }
    }
}
