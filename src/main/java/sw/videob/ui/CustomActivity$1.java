package sw.videob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CustomActivity$1 extends BroadcastReceiver {
	private CustomActivity activity;
	CustomActivity$1(final CustomActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		if (intent.getAction().equals("shoelacewireless.videobee.VideoProxyService.CONNECTIONS_CHANGED_INTENT")) {
			int event = intent.getIntExtra("shoelacewireless.videobee.BoostService.EVENT_EXTRA", -1);
			String remoteName = intent.getStringExtra("shoelacewireless.videobee.BoostService.NAME_EXTRA");
			if (event != -1 && remoteName != null) {
				activity.notifyConnectionChanged(remoteName, event);
			}
		} else if (intent.getAction().equals("com.shoelacewireless.videobee.VideoProxyService.SHOW_URL_INTENT")) {
			final boolean isVideo = intent.getBooleanExtra("com.shoelacewireless.videobee.VideoProxyService.IS_VIDEO_EXTRA", false);
			final String globalUri = intent.getStringExtra("com.shoelacewireless.videobee.VideoProxyService.URL_EXTRA");
			
			final String friendName = intent.getStringExtra("com.shoelacewireless.videobee.UrlSharing.NICKNAME_EXTRA");
			intent.getStringExtra("com.shoelacewireless.videobee.UrlSharing.ADDRESS_EXTRA");
			if (isVideo) {
				activity.showAcceptVideoDialog(friendName, globalUri);
			} else {
				activity.showAcceptPageDialog(friendName, globalUri);
			}
		} else if (intent.getAction().equals("shoelacewireless.videobee.VideoProxyService.ACCEPT_SLAVE_INTENT")) {
			final String slaveAddress = intent.getStringExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_ADDRESS_EXTRA");
			final String slaveName = intent.getStringExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_NAME_EXTRA");
			activity.showAcceptSlaveDialog(slaveAddress, slaveName);
		} else if (intent.getAction().equals("shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT")) {
			activity.showBoostingToast();
		}
	}
}
