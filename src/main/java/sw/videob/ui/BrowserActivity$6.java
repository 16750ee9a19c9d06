package sw.videob.ui;

import android.content.Intent;

import sw.videob.util.AppLogger;

final class BrowserActivity$6 implements Runnable {
    private BrowserActivity activity;

    BrowserActivity$6(BrowserActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        try {
            // A null service throws here and lands in the catch, so no discoverability request is
            // made.
            this.activity.getBoostService().startListening();
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
            intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 120);
            // The result comes back under request code 5, which keeps it apart from the 1 used by
            // BrowserActivity$7.
            this.activity.startActivityForResult(intent, 5);
        } catch (Exception e) {
            AppLogger.logException(BrowserActivity.class, "Error reseting Bluetooth", e);
        }
    }
}
