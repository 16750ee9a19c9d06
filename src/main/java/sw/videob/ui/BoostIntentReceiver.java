/*
 * Routes broadcasts from the boost service, the Bluetooth adapter and the download manager to the
 * activity by matching the action string in one if-else chain. Depending on the action, a branch
 * shows a toast, hides the status bar, updates a notification, reports join progress or starts a
 * thread for a terminated download. Apart from the scan-mode branch's early returns, every action
 * falls through to refreshing the activity's buttons and stats, whether or not a branch matched
 * it.
 */
package sw.videob.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import sw.videob.R;
import sw.videob.storage.DownloadManager;
import sw.videob.util.AppLogger;

final class BoostIntentReceiver extends BroadcastReceiver {

  BrowserActivity activity;

  BoostIntentReceiver(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Check if user made the device discoverable
    if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
      try {
        // With no service, or isMaster false, a scan-mode change shows nothing and also skips the
        // refresh at the end.
        if (activity.getBoostService() == null || !activity.getBoostService().isMaster()) {
          return;
        }
      } catch (Exception e) {
        AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
        return;
      }

      // Get new scan mode
      int currMode = intent.getExtras().getInt(BluetoothAdapter.EXTRA_SCAN_MODE);
      // Check current scan mode
      if (currMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        String msg = activity.getString(R.string.status_group_visible);
        activity.showToast(msg);
      }
    } else if (action.equals("shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT")
        || action.equals("shoelacewireless.videobee.BoostService.STOP_BOOSTING_INTENT")) {

    } else if (action.equals("shoelacewireless.videobee.BoostService.QUIT_QUICK_CONNECT")) {
      // The bar is hidden only while it still shows the now-scanning text, so a different message
      // set in the meantime stays visible.
      if (activity.getString(R.string.now_scanning).equals(
          ((TextView) activity.findViewById(R.id.download_status_bar)).getText().toString())) {
        activity.findViewById(R.id.download_status_bar).setVisibility(View.GONE);
      }
    } else if (action.equals("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT")) {
      // Do nothing for now.
    } else if (action.equals("shoelacewireless.videobee.BoostService.JOIN_FOR_QUICK_CONNECT_INTENT")) {
      String masterName = intent
          .getStringExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_HOST_NAME_EXTRA");
      activity.onConnectingToGroup(masterName);
    } else if (action.equals("shoelacewireless.videobee.BoostService.FINISHED_JOIN_FOR_QUICK_CONNECT_INTENT")) {
      String masterName = intent
          .getStringExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_HOST_NAME_EXTRA");
      // When the result extra is missing, the join result defaults to 4, which goes to
      // onJoinFinished unchanged.
      int joinResult = intent.getIntExtra(
          "shoelacewireless.videobee.BoostService.QUICK_CONNECT_JOIN_RESULT_EXTRA",
          4);
      activity.onJoinFinished(joinResult, masterName);
    } else if (action.equals("shoelacewireless.videobee.BoostService.START_MASTER_NOTIFICATION_INTENT")) {

      BrowserActivity.showLaunchNotification(activity);
    } else if (action.equals("shoelacewireless.videobee.BoostService.START_SLAVE_NOTIFICATION_INTENT")) {
      BrowserActivity.showConnectingNotification(activity);
    } else if (action.equals("shoelacewireless.videobee.BoostService.UPDATE_SLAVE_NOTIFICATION_INTENT")) {
      String name = intent
          .getStringExtra("shoelacewireless.videobee.BoostService.MASTER_NAME_EXTRA");
      BrowserActivity.showConnectedNotification(activity, name);
    } else if (action.equals(DownloadManager.PROGRESS_ACTION)) {
      // Extras are tested in the order started, complete, cancel, percentage, and the first one
      // present wins. An intent carrying both started and a percentage shows only the started
      // notification.
      if (intent.getStringExtra(DownloadManager.STARTED_ACTION) != null) {
        BrowserActivity.showStartedNotification(activity);
      } else if (intent.getStringExtra(DownloadManager.COMPLETE_ACTION) != null) {
        BrowserActivity.showCompleteNotification(activity);
      } else if (intent.getStringExtra(DownloadManager.CANCEL_ACTION) != null) {
        BrowserActivity.cancelNotification(activity);
      } else if (intent.getIntExtra(DownloadManager.PERCENTAGE_EXTRA, -1) != -1) {
        BrowserActivity.showDownloadProgress(context,
            intent.getIntExtra(DownloadManager.PERCENTAGE_EXTRA, -1));
      }

    } else if (action.equals("shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT")) {
      // Termination handling runs on a new thread, so onReceive returns without waiting for it.
      new Thread(new TerminateDownloadRunnable(this)).start();
    }
    // Reached after every branch except the scan-mode early returns, so even unmatched actions
    // refresh the UI.
    activity.updateButtons();
    activity.updateStats();
  }
}
