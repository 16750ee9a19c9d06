package sw.videob.ui;

import android.content.Intent;

import sw.videob.BoostService;

final class CustomActivity$2 implements Runnable {
	private CustomActivity activity;
	CustomActivity$2(CustomActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		final Intent serviceIntent = new Intent(activity.getApplicationContext(), BoostService.class);
		activity.startService(serviceIntent);
	}
}
