/*
 * Opens the video player screen from the browser activity, passing the global and personalized
 * URIs as intent extras that the player reads under these exact keys.
 */
package sw.videob.ui;

import android.content.Intent;

import sw.videob.ui.videoplayer.VideoPlayerActivity;

public class VideoPlayerLauncher {
    final BrowserActivity activity;

    VideoPlayerLauncher(BrowserActivity activity)
    {
        this.activity = activity;
    }

    public void launchVideoPlayer(String personalizedUri, String globalUri) {
        Intent intent = new Intent(this.activity, VideoPlayerActivity.class);
        intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", globalUri);
        intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA", personalizedUri);
        this.activity.startActivity(intent);
    }
}
