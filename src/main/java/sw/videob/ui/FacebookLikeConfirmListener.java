package sw.videob.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import sw.videob.R;

final class FacebookLikeConfirmListener implements DialogInterface.OnClickListener {
    private BrowserActivity activity;

    FacebookLikeConfirmListener(BrowserActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        // This is the same key FacebookLikeClickListener writes, so the button and this dialog share
        // one flag.
        editor.putBoolean("shoelacewireless.videobee.ui.BrowserActivity.LIKED_ON_FACEBOOK", true);
        editor.apply();
        Intent intent = new Intent();
        intent.setData(Uri.parse(this.activity.getString(R.string.shoelace_facebook_url)));
        intent.setAction(Intent.ACTION_VIEW);
        this.activity.startActivity(intent);
        // The toast text differs from FacebookLikeClickListener, but the saved flag and the link are
        // the same.
        this.activity.showToast(this.activity.getString(R.string.unlock_youtube_hd_prompt));
        // The dialog is dismissed only after the link and toast calls have returned.
        dialog.dismiss();
    }
}
