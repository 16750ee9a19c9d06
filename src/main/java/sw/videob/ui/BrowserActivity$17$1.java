package sw.videob.ui;

import android.bluetooth.BluetoothAdapter;

import sw.videob.util.AppLogger;

final class BrowserActivity$17$1 implements Runnable {

  private BrowserActivity$17 owner;

  BrowserActivity$17$1(BrowserActivity$17 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Failures are only logged; the exit in the click handler does not wait for this.
    try {
      BluetoothAdapter.getDefaultAdapter().disable();
    } catch (Exception e) {
      AppLogger.logException(BrowserActivity.class, "Error resetting Bluetooth", e);
    }
  }
}
