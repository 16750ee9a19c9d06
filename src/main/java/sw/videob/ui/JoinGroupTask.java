/*
 * Asks the boost service to join the master at a given address on a background thread, with the
 * advertise and join controls disabled meanwhile. The service answers with an integer reason code.
 * onPostExecute re-enables the controls, maps codes 1, 2, 4, 5 and 6 to toasts, then refreshes the
 * group views. For code 4 the group name is formatted into the refusal message.
 */
package sw.videob.ui;

import android.os.AsyncTask;

import sw.videob.R;
import sw.videob.util.AppLogger;

final class JoinGroupTask extends AsyncTask {

    public JoinGroupTask(ManageGroupActivity activity, String groupName, String address) {
		this.activity = activity;
		this.groupName = groupName;
		this.address = address;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.findViewById(R.id.button_advertise).setEnabled(false);
		activity.findViewById(R.id.button_join).setEnabled(false);
		activity.findViewById(R.id.button_advertise_text).setEnabled(false);
		activity.findViewById(R.id.button_join_text).setEnabled(false);
	}

	/**
	 * A missing service and any exception from joinMaster both fall back to code 2, so they share
	 * one toast with a failed connection.
	 */
	private Integer joinGroup() {
        Integer reason;

		// 2 is reported as "unable to connect to master"
		if (activity.getBoostService() == null) {
			reason = 2;
		} else {
			try {
				reason = activity.getBoostService().joinMaster(address);
			} catch (Exception e) {
				AppLogger.logException(getClass(), "Error while joining", e);
				reason = 2;
			}
		}

		return reason;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return joinGroup();
	}

	@Override
	protected void onPostExecute(Object result) {
		Integer reason = (Integer)result;
		String message;

		activity.findViewById(R.id.button_advertise).setEnabled(true);
		activity.findViewById(R.id.button_join).setEnabled(true);
		activity.findViewById(R.id.button_advertise_text).setEnabled(true);
		activity.findViewById(R.id.button_join_text).setEnabled(true);

		// The Integer is unboxed for the switch. Any code not listed produces no toast, but the
		// views are still refreshed below.
		switch (reason) {
            case 4:
                // The refusal string is used as a format pattern, with groupName as its only
                // argument.
                message = activity.getString(R.string.master_refused_connection).toString();
                activity.showToast(String.format(message, groupName));
                break;
            case 2:
                message = activity.getString(R.string.unable_to_connect_to_master);
                activity.showToast(message);
                break;
            case 5:
                message = activity.getString(R.string.upgrade_on_slave);
                activity.showToast(message);
                break;
            case 6:
                message = activity.getString(R.string.upgrade_on_master);
                activity.showToast(message);
                break;
            case 1:
                message = activity.getString(R.string.bluetooth_not_present);
                activity.showToast(message);
                break;
		}

        activity.refreshGroupViews();
	}

	private ManageGroupActivity activity;
	private String groupName;
	private String address;
}
