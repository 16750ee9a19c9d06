package sw.videob.ui;

import android.content.DialogInterface;
import android.content.Intent;

import sw.videob.stats.Analytics;
import sw.videob.ui.videoplayer.VideoPlayerActivity;

final class CustomActivity$8 implements DialogInterface.OnClickListener {
	private final String videoUri;
	private CustomActivity activity;
	
	CustomActivity$8(final CustomActivity activity, final String videoUri) {
		this.activity = activity;
		this.videoUri = videoUri;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		Analytics.logEvent("Accept_Shared_Video");
		Intent intent = new Intent(activity.getApplicationContext(), VideoPlayerActivity.class);
		intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", videoUri);
		intent.putExtra("shoelacewireless.videobee.VideoPlayerActivity.JOIN_AFTER_BOOSTING_EXTRA", "");
		intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA",
				"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.NO_PERSONALIZED_URI");
		activity.startActivity(intent);
		dialog.dismiss();
		Analytics.logEvent("Tap_Accept_Shared_Video");
	}
}
