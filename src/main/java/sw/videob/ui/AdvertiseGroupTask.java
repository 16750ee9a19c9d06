/*
 * Hosts a group through the bound boost service on a background thread while the advertise and
 * join controls are locked. onPreExecute disables both buttons and their text views and shows the
 * indeterminate progress indicator. doInBackground calls hostGroup. onPostExecute checks whether
 * this device is now master, undoes the UI lock and asks the activity to redraw its group views.
 */
package sw.videob.ui;

import android.os.AsyncTask;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

final class AdvertiseGroupTask extends AsyncTask {

	/**
	 * The activity is held for all three phases; every view lookup and service access goes through
	 * it.
	 */
	AdvertiseGroupTask(ManageGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.findViewById(R.id.button_advertise).setEnabled(false);
		activity.findViewById(R.id.button_join).setEnabled(false);
		activity.findViewById(R.id.button_advertise_text).setEnabled(false);
		activity.findViewById(R.id.button_join_text).setEnabled(false);
		activity.setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Returns null in every case. A missing service is skipped silently, and any exception from
	 * hostGroup is logged instead of reaching onPostExecute.
	 */
	private Void callService() {
		RemoteBoostService service = activity.getBoostService();
		try {
			if (service != null) {
				service.hostGroup();
			}
		} catch (Exception e) {
			AppLogger.logException(ManageGroupActivity.class, "Error while communicating with microcast", e);
		}

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return callService();
	}

	@Override
	protected void onPostExecute(Object result) {
		RemoteBoostService service = activity.getBoostService();
		try {
			// Master status is read again after the background call rather than passed back as the
			// task result, so the join hint toast appears only when this device actually became
			// master.
			if (service.isMaster()) {
				activity.showToast(activity.getString(R.string.request_ask_other_to_join));
			}
		} catch (Exception e) {
			AppLogger.logException(ManageGroupActivity.class, "Error while communicating with microcast", e);
		}

		activity.setSupportProgressBarIndeterminateVisibility(false);
		activity.findViewById(R.id.button_advertise).setEnabled(true);
		activity.findViewById(R.id.button_join).setEnabled(true);
		activity.findViewById(R.id.button_advertise_text).setEnabled(true);
		activity.findViewById(R.id.button_join_text).setEnabled(true);

		// Runs after the controls are re-enabled, so the redraw sees them in their normal state.
		activity.refreshGroupViews();
	}

	private ManageGroupActivity activity;
}
