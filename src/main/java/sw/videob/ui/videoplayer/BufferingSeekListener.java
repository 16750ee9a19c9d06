/*
 * On each player pause, seeks to the stored seekPosition when a seek set resumeAfterSeek,
 * otherwise only refreshes the controls.
 */
package sw.videob.ui.videoplayer;

public class BufferingSeekListener {
	final VideoPlayerActivity activity;

	BufferingSeekListener( VideoPlayerActivity activity ) {
		this.activity = activity;
	}
	
	public void onPaused() {
		if (activity.resumeAfterSeek.get()) {
			activity.mediaPlayer.seekTo(activity.seekPosition);
		} else {
			activity.updatePlaybackControls();
		}
	}
}
