/*
 * Leaves the current group through the boost service in the background. The leave button and its
 * text stay disabled and the progress indicator shows until the call returns. The controls then
 * come back and the activity refreshes its group views.
 */
package sw.videob.ui;

import android.os.AsyncTask;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

final class LeaveGroupTask extends AsyncTask {

	LeaveGroupTask(ManageGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		activity.findViewById(R.id.button_leave).setEnabled(false);
		activity.findViewById(R.id.button_leave_text).setEnabled(false);
	}

	/**
	 * A null service is skipped and any exception is logged. The result is always null, and
	 * onPostExecute ignores it.
	 */
	private Void callService() {
		RemoteBoostService service = activity.getBoostService();
		try {
			if (service != null) {
				service.leaveGroup();
			}
		}
		catch (Exception e) {
			AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
		}

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return callService();
	}

	@Override
	protected void onPostExecute(Object result) {
		activity.setSupportProgressBarIndeterminateVisibility(false);
		activity.findViewById(R.id.button_leave).setEnabled(true);
		activity.findViewById(R.id.button_leave_text).setEnabled(true);

		activity.refreshGroupViews();
	}


	private ManageGroupActivity activity;
}
