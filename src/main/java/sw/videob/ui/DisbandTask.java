/*
 * Sends a disband-group request to the bound service on a background thread. onPreExecute disables
 * the advertise, disband and quick-disconnect controls on both the main and landing layouts.
 * doInBackground then makes the service call, and onPostExecute re-enables those controls before
 * the activity's updateButtons runs.
 */
package sw.videob.ui;

import android.os.AsyncTask;
import android.os.DeadObjectException;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

final class DisbandTask extends AsyncTask<Object, Integer, Object> {
	
	private BrowserActivity activity; 
	DisbandTask(BrowserActivity activity){
		super();
		this.activity = activity;
	}
	
	/**
	 * Returns null in every case. With no bound service nothing is sent. A DeadObjectException is
	 * logged as a plain error line and any other exception with its trace, so neither escapes
	 * doInBackground and onPostExecute still restores the buttons.
	 */
	private Void disbandSession(){
		RemoteBoostService service = activity.getBoostService();
		if (service != null){
			try {
				service.disbandGroup();
			} catch (DeadObjectException e){
				AppLogger.error(BrowserActivity.class, "Service died");
			} catch (Exception e){
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return disbandSession();
	}
	
	@Override
	protected final void onPreExecute(){
		activity.findViewById(R.id.button_advertise).setEnabled(false);
		activity.findViewById(R.id.button_disband).setEnabled(false);
		activity.findViewById(R.id.button_advertise_text).setEnabled(false);
		activity.findViewById(R.id.button_disband_text).setEnabled(false);
		activity.findViewById(R.id.landing_button_advertise).setEnabled(false);
		activity.findViewById(R.id.landing_button_disband).setEnabled(false);
		activity.findViewById(R.id.landing_button_quick_disconnect).setEnabled(false);
	}

	@Override
	protected final void onPostExecute(final Object value){
		activity.findViewById(R.id.button_advertise).setEnabled(true);
		activity.findViewById(R.id.button_disband).setEnabled(true);
		activity.findViewById(R.id.button_advertise_text).setEnabled(true);
		activity.findViewById(R.id.button_disband_text).setEnabled(true);
		activity.findViewById(R.id.landing_button_advertise).setEnabled(true);
		activity.findViewById(R.id.landing_button_disband).setEnabled(true);
		activity.findViewById(R.id.landing_button_quick_disconnect).setEnabled(true);
		// Runs after the blanket re-enable above, so any enabled state it sets overrides it.
		activity.updateButtons();
	}
	

}
