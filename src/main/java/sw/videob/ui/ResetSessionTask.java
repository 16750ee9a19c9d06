/*
 * Asks the bound service to host a group off the UI thread. While the call runs, the advertise and
 * join controls on the main layout and the create and join controls on the landing layout are
 * disabled. They are re-enabled in onPostExecute, followed by updateButtons.
 */
package sw.videob.ui;

import android.os.AsyncTask;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

final class ResetSessionTask extends AsyncTask<Object, Integer, Object> {
	
	private BrowserActivity activity; 
	ResetSessionTask(BrowserActivity activity){
		super();
		this.activity = activity;
	}
	
	/**
	 * Returns null for every outcome: with no bound service hostGroup is never called, and any
	 * exception it throws is logged so onPostExecute still runs.
	 */
	private Void resetSession(){
		RemoteBoostService service = activity.getBoostService();
		if (service != null){
			try {
				service.hostGroup();
			} catch (Exception e){
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return resetSession();		
	}
	
	@Override
	protected final void onPreExecute(){
		activity.findViewById(R.id.button_advertise).setEnabled(false);
		activity.findViewById(R.id.button_join).setEnabled(false);
		activity.findViewById(R.id.button_advertise_text).setEnabled(false);
		activity.findViewById(R.id.button_join_text).setEnabled(false);
		activity.findViewById(R.id.landing_button_create).setEnabled(false);
		activity.findViewById(R.id.landing_button_join).setEnabled(false);
	}

	@Override
	protected final void onPostExecute(final Object value){
		activity.findViewById(R.id.button_advertise).setEnabled(true);
		activity.findViewById(R.id.button_join).setEnabled(true);
		activity.findViewById(R.id.button_advertise_text).setEnabled(true);
		activity.findViewById(R.id.button_join_text).setEnabled(true);
		activity.findViewById(R.id.landing_button_create).setEnabled(true);
		activity.findViewById(R.id.landing_button_join).setEnabled(true);
		// Called last, so any enabled flags it sets override the blanket re-enable above.
		activity.updateButtons();
	}
	

}
