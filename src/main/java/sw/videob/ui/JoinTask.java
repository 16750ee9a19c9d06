package sw.videob.ui;

import android.os.AsyncTask;

import sw.videob.util.AppLogger;

final class JoinTask extends AsyncTask<Object, Integer, Object> {
	
	private BrowserActivity activity;
	private String address;
	private String name;
	public JoinTask(BrowserActivity activity, String name, String address){
		super();
		this.activity = activity;
		this.name = name;
		this.address = address;
	}
	
	/**
	 * Returns the peer status for the address, or 2 both when no service is bound and when the
	 * call throws, so onJoinFinished() cannot tell those cases apart.
	 */
	private Integer joinSession(){
		if (activity.getBoostService() == null){
			return 2;
		} else {
			try {
				return activity.getBoostService().joinMaster(address);
			} catch (Exception e){
				AppLogger.logException(getClass(), "Error while joining", e);
				return 2;
			}
		}
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return joinSession();		
	}
	
	@Override
	protected final void onPreExecute(){
		super.onPreExecute();
		// The controls are locked before the background call, and onJoinFinished() later receives
		// the same name.
		activity.onConnectingToGroup(name);
	}

	@Override
	protected final void onPostExecute(final Object value){
		final Integer reason = (Integer) value;
		activity.onJoinFinished(reason, name);
		
	}
	

}
