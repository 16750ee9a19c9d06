/*
 * Runnable that turns off the default Bluetooth adapter and logs any exception instead of letting
 * it reach the thread that runs it.
 */
package sw.videob.ui;

import android.bluetooth.BluetoothAdapter;

import sw.videob.util.AppLogger;

final class DisableBluetoothRunnable implements Runnable {

  private ExitConfirmListener owner;

  DisableBluetoothRunnable(ExitConfirmListener owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    try {
      BluetoothAdapter.getDefaultAdapter().disable();
    } catch (Exception e) {
      AppLogger.logException(BrowserActivity.class, "Error resetting Bluetooth", e);
    }
  }
}
