package sw.videob.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import sw.videob.BoostServiceStub;

final class CustomActivity$3 implements ServiceConnection {

	private CustomActivity activity;
	
	CustomActivity$3(final CustomActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder boundService) {
		((CustomActivity)activity).boostService = BoostServiceStub.asInterface(boundService);
		activity.onServiceBound();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		((CustomActivity)activity).boostService = null;
		activity.onServiceUnbound();
		activity.uiHandler.postDelayed(activity.restartServiceTask, 1000);
	}
	
}
