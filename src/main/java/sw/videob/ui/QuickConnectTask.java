/*
 * Starts quick connect on the bound service off the UI thread. The landing quick-connect button
 * stays disabled from before the call until it returns.
 */
package sw.videob.ui;

import android.os.AsyncTask;

import sw.videob.R;
import sw.videob.util.AppLogger;

final class QuickConnectTask extends AsyncTask<Object, Integer, Object> {
	
	private BrowserActivity activity; 
	QuickConnectTask(BrowserActivity activity){
		super();
		this.activity = activity;
	}
	
	/**
	 * Exceptions from the service are logged and not rethrown, and an unbound service means no
	 * call is made.
	 */
	private Void quickConnect(){
		if (activity.getBoostService() != null){
			try {
				activity.getBoostService().startQuickConnect();
			} catch (Exception e){
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return quickConnect();		
	}
	
	@Override
	protected final void onPreExecute(){
		activity.findViewById(R.id.landing_button_quick_connect).setEnabled(false);
	}

	@Override
	protected final void onPostExecute(final Object value){
		activity.findViewById(R.id.landing_button_quick_connect).setEnabled(true);
		// Runs after the re-enable, so its settings win.
		activity.updateButtons();
	}
	

}
