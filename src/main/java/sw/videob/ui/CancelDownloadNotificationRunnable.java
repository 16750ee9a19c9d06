/*
 * Runnable that cancels notification id 3 on the given notification manager, on whichever thread
 * runs it.
 */
package sw.videob.ui;

import android.app.NotificationManager;

final class CancelDownloadNotificationRunnable implements Runnable {
  private final NotificationManager notificationManager;

  CancelDownloadNotificationRunnable(NotificationManager notificationManager) {
    this.notificationManager = notificationManager;
  }

  @Override
  public final void run() {
    this.notificationManager.cancel(3);
  }
}
