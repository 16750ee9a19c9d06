package sw.videob.ui;

import android.content.DialogInterface;

import sw.videob.util.AppLogger;

final class CustomActivity$5 implements DialogInterface.OnClickListener {
	private final String slaveAddress;
	private CustomActivity activity;
	
	CustomActivity$5(final CustomActivity activity, final String slaveAddress) {
		this.activity = activity;
		this.slaveAddress = slaveAddress;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		if (activity.boostService != null) {
			try {
				activity.boostService.refuseSlave(slaveAddress);
			} catch (Exception e) {
				AppLogger.logException(CustomActivity.class, "Error while communicating with microcast", e);
			}
		}
		dialog.cancel();
	}
}
