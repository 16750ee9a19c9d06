/*
 * Sign-up button handler that saves a signed-up flag in the default shared preferences, opens the
 * sign-up URL from resources with ACTION_VIEW, and dismisses the dialog.
 */
package sw.videob.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import sw.videob.R;

final class NetupSignUpListener implements DialogInterface.OnClickListener {

  private BrowserActivity activity;

  NetupSignUpListener(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    // mark the sign-up as done
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    SharedPreferences.Editor editor = prefs.edit();
    // The flag is set before the link opens, so it reads true even if the user never completes the
    // sign-up page.
    editor.putBoolean("shoelacewireless.videobee.ui.BrowserActivity.SIGNED_UP_FOR_NETUP", true);
    editor.apply();

    Intent intent = new Intent();
    intent.setData(Uri.parse(activity.getString(R.string.netup_url)));
    intent.setAction(Intent.ACTION_VIEW);
    activity.startActivity(intent);
    dialog.dismiss();
  }
}
