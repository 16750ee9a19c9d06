package sw.videob.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import sw.videob.R;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

/**
 * Empty input shows a long toast and reopens the dialog. With no service bound, nothing is saved
 * and the dialog simply closes.
 */
final class ManageGroupActivity$6 implements DialogInterface.OnClickListener {
	private ManageGroupActivity activity;
	private final View dialogLayout;

	ManageGroupActivity$6(ManageGroupActivity activity, View dialogLayout) {
		this.activity = activity;
		this.dialogLayout = dialogLayout;
	}

	public final void onClick(DialogInterface dialog, int id) {
		Analytics.logEvent("Tap_Update_Nickname_Confirm");
		StyledEditText nickname = (StyledEditText) dialogLayout
				.findViewById(R.id.updated_nickname);
		String newNickName = nickname.getText().toString();
		if (newNickName.length() == 0) {
			Utils.showToast(activity,
					activity.getString(R.string.nickname_cannot_empty),
					Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
			activity.showNicknameDialog();
		} else if (activity.getBoostService() != null) {
			try {
				// The nickname_initialized flag is written once, only after setNickname
				// succeeds. A failure is logged and shows no toast.
				activity.getBoostService().setNickname(newNickName);
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(activity);
				boolean nickNameInitialized = preferences.getBoolean(
						"nickname_initialized", false);
				if (!nickNameInitialized) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("nickname_initialized", true);
					edit.apply();
				}
				String text = String
						.format(activity
								.getString(R.string.nickname_updated),
								newNickName);
				activity.showToast(text);
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class,
						"Error setting new nickname", e);
			}
		}
	}
}
