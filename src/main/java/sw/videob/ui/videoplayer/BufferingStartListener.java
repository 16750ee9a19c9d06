/*
 * On each player start, completes a pending seek by resuming progress updates and clearing
 * resumeAfterSeek, then refreshes the playback controls.
 */
package sw.videob.ui.videoplayer;

public class BufferingStartListener {
	final VideoPlayerActivity activity;

	BufferingStartListener( VideoPlayerActivity activity ) {
		this.activity = activity;
	}
	
	public void onStarted() {
		if (activity.resumeAfterSeek.get()) {
			activity.progressBar.resumeAutoUpdate();
			activity.resumeAfterSeek.set(false);
		}
		activity.updatePlaybackControls();
	}
}
