/*
 * Reads the typed nickname from the dialog view. An empty name brings a toast and reopens the
 * dialog with the same flags; any other name goes to the boost service. A successful update marks
 * the nickname as initialized in shared preferences and toasts the new name. The chosen follow-up
 * runnable, created with this listener, is then posted one second later on the main looper.
 */
package sw.videob.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import sw.videob.R;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

/**
 * Confirm handler for the nickname dialog, optionally followed by quick pairing or by opening the
 * group screen.
 */
final class NicknameConfirmListener implements DialogInterface.OnClickListener {
  BrowserActivity activity;
  private final View view;
  private final boolean showQuickPair;
  private final boolean showGroup;

  NicknameConfirmListener( BrowserActivity activity,  View view, 
      boolean showQuickPair, boolean showGroup) {
    this.activity = activity;
    this.view = view;
    this.showQuickPair = showQuickPair;
    this.showGroup = showGroup;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Update_Nickname_Confirm");
    StyledEditText nicknameField = (StyledEditText) this.view
        .findViewById(R.id.updated_nickname);
    String newNickname = nicknameField.getText().toString();

    // Only the length is checked, so a name made of spaces passes. An empty name returns before
    // any follow-up is scheduled; one is scheduled only when the reopened dialog is confirmed with
    // a name.
    if (newNickname.length() == 0) {
      Utils.showToast(this.activity,
          this.activity.getString(R.string.nickname_cannot_empty),
          Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
      this.activity.showNicknameDialog(this.showQuickPair,
          this.showGroup);
      return;
    }

    // With no service, the name is not saved and no toast appears, but the follow-up below still
    // runs.
    if (this.activity.getBoostService() != null) {
      try {
        this.activity.getBoostService().setNickname(
            newNickname);
        // Mark the nickname as initialized the first time it is set.
        SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(this.activity);
        // The flag is written only on the first successful update; later updates find it true and
        // skip the write.
        if (!preferences.getBoolean("nickname_initialized",
            false)) {
          SharedPreferences.Editor editor = preferences
              .edit();
          editor.putBoolean("nickname_initialized", true);
          editor.apply();
        }
        
        // The nickname_updated resource string is used as a format and filled with the new name.
        final String msg = String.format(this.activity
            .getString(R.string.nickname_updated), 
            newNickname);
        this.activity.showToast(msg);
      } catch (Exception e) {
        AppLogger.logException(BrowserActivity.class,
            "Error setting new nickname", e);
      }
    }
    // Also runs after a skipped or failed update; quick pairing takes precedence when both flags are
    // set.
    if (this.showQuickPair) {
      // Both follow-ups run on the main thread one second after the click rather than inside it.
      new Handler(this.activity.getMainLooper())
          .postDelayed(new StartQuickPairRunnable(this), 1000);
     
    } else if (this.showGroup) {
      new Handler(this.activity.getMainLooper())
          .postDelayed(new OpenManageGroupRunnable(this), 1000);
    }
    return;
  }
}
