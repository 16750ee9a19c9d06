package sw.videob.ui;

import android.os.RemoteException;

import sw.videob.util.AppLogger;

final class BrowserActivity$19$1 implements Runnable {
  private BrowserActivity$19 owner;

  BrowserActivity$19$1(BrowserActivity$19 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Runs on its own thread; a RemoteException from the service is logged and dropped.
    try {
      owner.activity.getBoostService().quickDisconnect();
    } catch (RemoteException e) {
      AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
    }
  }
}
