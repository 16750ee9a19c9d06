/*
 * Holds the child views of one My Videos row so they are found once per inflated view. getView
 * fills it, and the same holder is passed to the activity's updateDownloadStats.
 */
package sw.videob.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class ViewHolder {
    TextView firstLine;
    TextView secondLine;
    ImageView thumbnail;
    ImageView thumbnailIcon;
    ProgressWheel wheel;
    ImageView shareIcon;

    LinearLayout downloadPanel;
    TextView downloadPercent;
    TextView downloadBytes;
    ProgressBar progressBar;

    LinearLayout speedPanel;

    TextView wifiSpeed;
    TextView mobileSpeed;
    TextView groupSpeed;

    TextView cancelButton;

    /**
     * The adapter argument is not stored. The fields stay null until getView assigns them.
     */
    ViewHolder(MyVideosAdapter myVideosAdapter) {
    }
}
