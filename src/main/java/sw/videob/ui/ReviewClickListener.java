/*
 * On a tap, stores that the review prompt was accepted, opens the update URL with whatever app
 * views it, then shows the help_videobee_with_5stars toast.
 */
package sw.videob.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import sw.videob.R;

final class ReviewClickListener implements View.OnClickListener {
    private BrowserActivity activity;

    ReviewClickListener(BrowserActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        editor.putBoolean("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GIVE_REVIEW_ACCEPTED", true);
        // apply() saves in the background, and the flag is stored before the view intent starts,
        // so it stays set even if that launch throws.
        editor.apply();
        Intent intent = new Intent();
        intent.setData(Uri.parse(this.activity.getString(R.string.update_url)));
        intent.setAction(Intent.ACTION_VIEW);
        this.activity.startActivity(intent);
        this.activity.showToast(this.activity.getString(R.string.help_videobee_with_5stars));
    }
}
