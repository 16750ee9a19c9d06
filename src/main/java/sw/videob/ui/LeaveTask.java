/*
 * Sends a leave-group request to the bound service on a background thread. The three leave
 * controls stay disabled from onPreExecute until onPostExecute re-enables them and hands off to
 * updateButtons.
 */
package sw.videob.ui;

import android.os.AsyncTask;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;

final class LeaveTask extends AsyncTask<Object, Integer, Object> {
	
	private BrowserActivity activity; 
	LeaveTask(BrowserActivity activity){
		super();
		this.activity = activity;
	}
	
	/**
	 * Returns null whatever happens: a missing service skips the call, and any exception from
	 * leaveGroup is logged and swallowed so the controls are re-enabled afterwards.
	 */
	private Void leaveSession(){
		RemoteBoostService service = activity.getBoostService();
		if (service != null){
			try {
				service.leaveGroup();
			} catch (Exception e){
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return leaveSession();		
	}
	
	@Override
	protected final void onPreExecute(){
		activity.findViewById(R.id.button_leave).setEnabled(false);
		activity.findViewById(R.id.button_leave_text).setEnabled(false);
		activity.findViewById(R.id.landing_button_leave).setEnabled(false);
	}

	@Override
	protected final void onPostExecute(final Object value){
		activity.findViewById(R.id.button_leave).setEnabled(true);
		activity.findViewById(R.id.button_leave_text).setEnabled(true);
		activity.findViewById(R.id.landing_button_leave).setEnabled(true);
		activity.updateButtons();
	}
	

}
