/*
 * Asks the boost service of the disconnect confirm listener's activity to disconnect at once; a
 * RemoteException from that call is logged and dropped.
 */
package sw.videob.ui;

import android.os.RemoteException;

import sw.videob.util.AppLogger;

final class QuickDisconnectRunnable implements Runnable {
  private DisconnectConfirmListener owner;

  QuickDisconnectRunnable(DisconnectConfirmListener owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    try {
      owner.activity.getBoostService().quickDisconnect();
    } catch (RemoteException e) {
      AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
    }
  }
}
