/*
 * Hands BrowserActivity.shareContent the activity and three string resources when the view is
 * tapped; what is shared and how is decided there.
 */
package sw.videob.ui;

import android.view.View;

import sw.videob.R;

final class ShareAppClickListener implements android.view.View.OnClickListener {

  private BrowserActivity activity;

  ShareAppClickListener(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    BrowserActivity.shareContent(
        activity, 
        activity.getString(R.string.get_videobee_title),
        activity.getString(R.string.app_name), 
        activity.getString(R.string.get_videobee));
  }
}
