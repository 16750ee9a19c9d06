package sw.videob.ui;

import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

/**
 * Resets service stats off the UI thread. A null service is ignored, and failures are only logged.
 */
final class ManageGroupActivity$3 extends Thread {
	private ManageGroupActivity activity;

	ManageGroupActivity$3(ManageGroupActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		try {
			RemoteBoostService boostService = activity.getBoostService();
			if (boostService != null) {
				boostService.cancelJoin();
			}
		} catch (Exception e) {
			AppLogger.logException(
					BrowserActivity.class,
					"Error while communicating with microcast",
					e);
		}
	}
}
