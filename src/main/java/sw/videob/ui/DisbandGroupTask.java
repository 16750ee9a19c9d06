/*
 * Disbands the current group through the boost service on a background thread. While it runs, the
 * advertise and disband buttons and their text views are disabled and the progress indicator
 * spins. Afterwards the controls are re-enabled and the activity redraws its group views, whatever
 * the call's outcome.
 */
package sw.videob.ui;

import android.os.AsyncTask;
import android.os.DeadObjectException;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

final class DisbandGroupTask extends AsyncTask {

	DisbandGroupTask(ManageGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.findViewById(R.id.button_advertise).setEnabled(false);
		activity.findViewById(R.id.button_disband).setEnabled(false);
		activity.findViewById(R.id.button_advertise_text).setEnabled(false);
		activity.findViewById(R.id.button_disband_text).setEnabled(false);
		activity.setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * A null service is skipped and the result is always null.
	 */
	private Void callService() {
		RemoteBoostService service = activity.getBoostService();
		try {
			if (service != null) {
				service.disbandGroup();
			}
		}
		catch (DeadObjectException e) {
			AppLogger.error(BrowserActivity.class, "Service died");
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
		// Runs whether or not disbandGroup succeeded, so the UI is never left locked after the
		// task finishes.
		activity.setSupportProgressBarIndeterminateVisibility(false);
		activity.findViewById(R.id.button_advertise).setEnabled(true);
		activity.findViewById(R.id.button_disband).setEnabled(true);
		activity.findViewById(R.id.button_advertise_text).setEnabled(true);
		activity.findViewById(R.id.button_disband_text).setEnabled(true);

		activity.refreshGroupViews();
	}


	private ManageGroupActivity activity;
}
