/*
 * Shows whether this device is leading a group, is in or joining one, or is in none, and offers
 * the actions that fit that state: create or advertise, join, leave, disband and rename. State
 * comes from the bound service returned by getBoostService(). Taps go through onClick, which
 * starts tasks, background runnables or system and picker activities. Their results return through
 * onActivityResult, which can start a further step. Service bind and unbind, connection changes,
 * broadcasts and resume all end in refreshGroupViews, which redraws the buttons and status bar.
 * The three status icons are decoded in onCreate and freed in onDestroy, and the receiver is
 * registered in onResume and unregistered in onPause.
 */
package sw.videob.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.stats.Analytics;
import sw.videob.ui.videoplayer.VideoPlayerActivity;
import sw.videob.util.AppLogger;
import sw.videob.util.BackgroundThread;
import sw.videob.util.Utils;

/**
 * Acts as both the click and the touch listener for all five action buttons, so each callback
 * branches on the view id.
 */
public class ManageGroupActivity extends CustomActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Drawn at the right of the status bar once this device has finished joining a group, sized to
	 * member_width by member_height.
	 */
	private Drawable connectedIcon;
	/**
	 * Status bar icon for a group leader whose adapter is not discoverable, sized to crown_width
	 * by crown_height.
	 */
	private Drawable crownIcon;
	/**
	 * Status bar icon for a group leader while the adapter is discoverable, with the same bounds
	 * as crownIcon.
	 */
	private Drawable activeCrownIcon;
	
	/**
	 * Built once per activity, so onPause unregisters the same object that onResume registered.
	 */
	private BroadcastReceiver receiver = new GroupEventReceiver(this);
	
	/**
	 * Frees the bitmap behind a BitmapDrawable. Null, non-bitmap drawables and already recycled
	 * bitmaps are skipped, so a second call on the same drawable does nothing. A recycled bitmap
	 * can no longer be drawn, so call this only once the views are done with the icon.
	 */
	private static void recycleDrawable(Drawable drawable) {
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap map = ((BitmapDrawable) drawable).getBitmap();
			if (map != null) {
				if (!map.isRecycled()) {
					map.recycle();
				}
			}
		}
	}
	
	/**
	 * Falls back to "VideoBee" when no service is bound or getNickname throws. A null name
	 * becomes "" so the append and equals calls below never see null.
	 */
	final void showNicknameDialog() {
		String oldNickName = "VideoBee";
		if (getBoostService() != null) {
			try {
				oldNickName = getBoostService().getNickname();
				if (oldNickName == null)
					oldNickName = "";
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class, "Error getting old nickname", e);
			}
		}
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = null;
		// Below API level 14 a layout without rounded corners is used. Both layouts must contain
		// dialog_title and updated_nickname.
		if (Build.VERSION.SDK_INT < 14) {
			dialogLayout = inflater.inflate(R.layout.dialog_nickname_no_round_corner, null);
		} else {
			dialogLayout = inflater.inflate(R.layout.dialog_nickname, null);
		}
		TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
		dialogTitle.setText(R.string.nick_name);
		StyledEditText editText = (StyledEditText) dialogLayout.findViewById(R.id.updated_nickname);
		// Appends to the field's editable, so the old name starts as the field's whole content.
		editText.getText().append(oldNickName);
		Drawable cancel = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel));
		int imageWidth = getResources().getDimensionPixelSize(R.dimen.x_width);
		int imageHeight = getResources().getDimensionPixelSize(R.dimen.x_height);
		// setCompoundDrawables draws using the drawable's own bounds, so without this call the
		// clear icon would have zero size.
		cancel.setBounds(0, 0, imageWidth, imageHeight);
		// The clear icon appears only when there is text. An empty name from the service starts
		// with no icon, and ClearIconWatcher adds it once the user types.
		Drawable rightDrawable = oldNickName.equals("") ? null : cancel;
		editText.setCompoundDrawables(null, null, rightDrawable, null);
		// The touch listener needs imageWidth to find the icon's hit area at the right edge. The
		// watcher shows and hides the same cancel drawable as the text changes.
		editText.setOnTouchListener(new ClearIconTouchListener(this, editText, imageWidth));
		editText.addTextChangedListener(new ClearIconWatcher(this, editText, cancel));
		Builder builder = new Builder(this);
		// Not cancelable, so the back key cannot dismiss it and only OK or Cancel closes it.
		builder.setCancelable(false).setPositiveButton(R.string.ok, new SaveNicknameListener(this, dialogLayout))
				.setNegativeButton(R.string.cancel, new CancelNicknameListener(this));
		AlertDialog dialog = builder.create();
		// Zero spacing around the custom view, so the inflated layout fills the dialog body.
		dialog.setView(dialogLayout, 0, 0, 0, 0);
		// Opens the soft keyboard with the dialog so the prefilled name can be edited at once.
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}

	/**
	 * Picks one of four screen states: no service bound, group leader, idle, or member or joining.
	 * Every branch sets the visibility of all five buttons and their dividers, so nothing from the
	 * previous state is left showing. An exception from the service is logged and stops the update
	 * partway.
	 */
	final void refreshGroupViews() {
		TextView deviceName = (TextView) findViewById(R.id.my_group);
		String nickname = null;
		try {
			// With no service the create and join buttons stay visible but disabled, so taps do
			// nothing until binding finishes.
			if (getBoostService() == null) {
				deviceName.setText(getString(R.string.your_phone).toUpperCase(Locale.US));
				((TextView) findViewById(R.id.button_advertise_text)).setText(getString(R.string.create_advertise));
				findViewById(R.id.button_advertise).setVisibility(View.VISIBLE);
				findViewById(R.id.button_join).setVisibility(View.VISIBLE);
				findViewById(R.id.button_leave).setVisibility(View.GONE);
				findViewById(R.id.button_disband).setVisibility(View.GONE);
				findViewById(R.id.button_update_nickname).setVisibility(View.GONE);
				findViewById(R.id.button_advertise_bottom_divider).setVisibility(View.VISIBLE);
				findViewById(R.id.button_join_bottom_divider).setVisibility(View.VISIBLE);
				findViewById(R.id.button_leave_bottom_divider).setVisibility(View.GONE);
				findViewById(R.id.button_disband_bottom_divider).setVisibility(View.GONE);
				findViewById(R.id.button_update_nickname_bottom_divider).setVisibility(View.GONE);
				findViewById(R.id.button_advertise).setEnabled(false);
				findViewById(R.id.button_join).setEnabled(false);
				findViewById(R.id.button_advertise_text).setEnabled(false);
				findViewById(R.id.button_join_text).setEnabled(false);
				String statusBarText = getString(R.string.not_in_group);
				((TextView) findViewById(R.id.group_status_bar)).setText(statusBarText);
				((TextView) findViewById(R.id.group_status_bar)).setCompoundDrawables(null, null, null, null);
			}
			else {
				// Enables the buttons again, since an earlier refresh without a service may have
				// disabled them.
				findViewById(R.id.button_advertise).setEnabled(true);
				findViewById(R.id.button_join).setEnabled(true);
				findViewById(R.id.button_advertise_text).setEnabled(true);
				findViewById(R.id.button_join_text).setEnabled(true);
				if (getBoostService().isMaster()) {
					// The peer count leaves out this device, so one is added. For example, 0 peers
					// gives 1 with the singular string, and 2 peers gives 3 with the plural
					// string.
					int deviceCount = getBoostService().getPeerCount();
					String text = "";
					if (deviceCount + 1 != 1) {
						text = (deviceCount + 1) + " " + getString(R.string.members);
					} else {
						text = (deviceCount + 1) + " " + getString(R.string.member);
					}
					// getDefaultAdapter returns null on hardware without Bluetooth. Both checks
					// below treat null as not discoverable.
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					nickname = getBoostService().getNickname();
					if (nickname == null) {
						nickname = getString(R.string.bluetooth_device_without_name);
					}
					deviceName.setText(getString(R.string.your_phone) + " : " + nickname.toUpperCase(Locale.US));
					((TextView) findViewById(R.id.button_advertise_text)).setText(getString(R.string.advertise));
					// The advertise button, labelled advertise rather than create for a leader, is
					// hidden only while the adapter is already connectable and discoverable.
					if (adapter == null || adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
						findViewById(R.id.button_advertise).setVisibility(View.VISIBLE);
						findViewById(R.id.button_advertise_bottom_divider).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.button_advertise).setVisibility(View.GONE);
						findViewById(R.id.button_advertise_bottom_divider).setVisibility(View.GONE);
					}
					findViewById(R.id.button_disband).setVisibility(View.VISIBLE);
					findViewById(R.id.button_join).setVisibility(View.GONE);
					findViewById(R.id.button_leave).setVisibility(View.GONE);
					findViewById(R.id.button_update_nickname).setVisibility(View.GONE);
					findViewById(R.id.button_disband_bottom_divider).setVisibility(View.VISIBLE);
					findViewById(R.id.button_join_bottom_divider).setVisibility(View.GONE);
					findViewById(R.id.button_leave_bottom_divider).setVisibility(View.GONE);
					findViewById(R.id.button_update_nickname_bottom_divider).setVisibility(View.GONE);
					if (adapter != null && adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
						// The format takes the nickname and the lower-cased member text.
						// Discoverable gets the active crown, hidden gets the plain crown.
						String statusBarText = String.format(getString(R.string.status_advertised_group), nickname, text.toLowerCase(Locale.US));
						((TextView) findViewById(R.id.group_status_bar)).setText(statusBarText);
						((TextView) findViewById(R.id.group_status_bar)).setCompoundDrawables(null, null, activeCrownIcon, null);
					} else {
						String statusBarText = String.format(getString(R.string.status_hid_group), nickname, text.toLowerCase(Locale.US));
						((TextView) findViewById(R.id.group_status_bar)).setText(statusBarText);
						((TextView) findViewById(R.id.group_status_bar)).setCompoundDrawables(null, null, crownIcon, null);
					}
				}
				else {
					// Neither member nor joining means idle. Only this state offers the rename
					// button, next to create and join.
					if (!getBoostService().isSlave() && !getBoostService().isJoining()) {
						String statusBarText = getString(R.string.not_in_group);
						((TextView) findViewById(R.id.group_status_bar)).setText(statusBarText);
						((TextView) findViewById(R.id.group_status_bar)).setCompoundDrawables(null, null, null, null);
						nickname = getBoostService().getNickname();
						if (nickname == null) {
							nickname = getString(R.string.bluetooth_device_without_name);
						}
						deviceName.setText(getString(R.string.your_phone) + " : " + nickname.toUpperCase(Locale.US));
						((TextView) findViewById(R.id.button_advertise_text)).setText(getString(R.string.create_advertise));
						findViewById(R.id.button_advertise).setVisibility(View.VISIBLE);
						findViewById(R.id.button_disband).setVisibility(View.GONE);
						findViewById(R.id.button_leave).setVisibility(View.GONE);
						findViewById(R.id.button_join).setVisibility(View.VISIBLE);
						findViewById(R.id.button_update_nickname).setVisibility(View.VISIBLE);
						findViewById(R.id.button_advertise_bottom_divider).setVisibility(View.VISIBLE);
						findViewById(R.id.button_disband_bottom_divider).setVisibility(View.GONE);
						findViewById(R.id.button_leave_bottom_divider).setVisibility(View.GONE);
						findViewById(R.id.button_join_bottom_divider).setVisibility(View.VISIBLE);
						findViewById(R.id.button_update_nickname_bottom_divider).setVisibility(View.VISIBLE);
					}
					else {
						// Member or joining: leave is the only action shown, and onClick turns it
						// into cancelJoin while still joining.
						nickname = getBoostService().getNickname();
						if (nickname == null) {
							nickname = getString(R.string.bluetooth_device_without_name);
						}
						deviceName.setText(getString(R.string.your_phone) + " : " + nickname.toUpperCase(Locale.US));
						findViewById(R.id.button_advertise).setVisibility(View.GONE);
						findViewById(R.id.button_disband).setVisibility(View.GONE);
						findViewById(R.id.button_leave).setVisibility(View.VISIBLE);
						findViewById(R.id.button_join).setVisibility(View.GONE);
						findViewById(R.id.button_update_nickname).setVisibility(View.GONE);
						findViewById(R.id.button_advertise_bottom_divider).setVisibility(View.GONE);
						findViewById(R.id.button_disband_bottom_divider).setVisibility(View.GONE);
						findViewById(R.id.button_leave_bottom_divider).setVisibility(View.VISIBLE);
						findViewById(R.id.button_join_bottom_divider).setVisibility(View.GONE);
						findViewById(R.id.button_update_nickname_bottom_divider).setVisibility(View.GONE);
						// While joining, the status bar keeps its previous text. Once joined it
						// names the leader's nickname and shows the connected icon.
						if (!getBoostService().isJoining()) {
							String statusBarText = String.format(getString(R.string.toast_connected_to), getBoostService().getMasterNickname());
							((TextView) findViewById(R.id.group_status_bar)).setText(statusBarText);
							((TextView) findViewById(R.id.group_status_bar)).setCompoundDrawables(null, null, connectedIcon, null);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any service error is logged here, leaving the views as far as the update got.
			AppLogger.logException(ManageGroupActivity.class, "Error while communicating with microcast", e);
		}
	}

	@Override
	public final void showToast(String message) {
		// Short toast at the bottom, stretched across the screen width.
		Utils.showToast(this, message, Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
	}

	@Override
	protected final void notifyConnectionChanged(String nickname, int event) {
		// The superclass handles the event first, then the screen is redrawn because the group
		// role may have changed.
		super.notifyConnectionChanged(nickname, event);
		refreshGroupViews();
	}

	@Override
	protected final void showEventToast(String text, int duration) {
		// Always shows a short toast, whatever duration is passed, using the same placement as
		// showToast.
		Utils.showToast(this, text, Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
	}
	
	@Override
	protected final void onServiceBound() {
		// Binding makes getBoostService non-null, so the disabled state from an unbound refresh is
		// replaced.
		super.onServiceBound();
		refreshGroupViews();
	}

	@Override
	protected final void onServiceUnbound() {
		// After unbinding, getBoostService is expected to be null again, so the screen falls back
		// to the disabled layout.
		super.onServiceUnbound();
		refreshGroupViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is the discoverable request from ScanAndAdvertiseRunnable, 2 the
		// Bluetooth enable request, 4 the leader picker, and 3 only triggers a refresh. The
		// discoverable request returns its duration in seconds as the result code, so anything but
		// RESULT_CANCELED counts as accepted.
		if (requestCode == 3 && resultCode != Activity.RESULT_CANCELED) {
			refreshGroupViews();
		} else if (requestCode == 1 && resultCode != Activity.RESULT_CANCELED) {
			try {
				// The advertise task is started only when not already leading. For an existing
				// leader, becoming discoverable is the whole action.
				if (getBoostService() != null && !getBoostService().isMaster())
					new AdvertiseGroupTask(ManageGroupActivity.this).execute();
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// Once Bluetooth is enabled, the flow continues to the leader picker, as a join with
			// the adapter already on would.
			startActivityForResult(new Intent(this, ConnectToMasterActivity.class), 4);
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			// The picker's result intent carries the chosen leader's nickname and address. The
			// join task starts 1000 ms later on the main looper.
			new Handler(getMainLooper()).postDelayed(new StartJoinRunnable(this, data), 1000);
		}
		// The superclass sees every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_advertise) {
			// The label reads advertise only in the leader state set by refreshGroupViews, so it
			// decides which analytics event is logged.
			if (((TextView) findViewById(R.id.button_advertise_text)).getText().equals(getString(R.string.advertise))) {
				Analytics.logEvent("Tap_Advertise_Group");
			} else {
				Analytics.logEvent("Tap_Create_Group");
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				showToast(getString(R.string.bluetooth_not_present));
			} else {
				showEventToast(getString(R.string.preparing_bluetooth), Toast.LENGTH_SHORT);
				// startListening and the discoverable request run on the shared background
				// thread's looper, not on the main thread.
				Handler backgroundHandler = new Handler(BackgroundThread.getInstance().getLooper());
				backgroundHandler.post(new ScanAndAdvertiseRunnable(this));
			}
		} else if (v.getId() == R.id.button_disband) {
			Analytics.logEvent("Tap_Disband_Group");
			AppLogger.error(ManageGroupActivity.class, "Master disband() called");
			// The disband task is started without checking for a bound service.
			new DisbandGroupTask(ManageGroupActivity.this).execute();
		} else if (v.getId() == R.id.button_leave) {
			Analytics.logEvent("Tap_Leave_Group");
			try {
				if (getBoostService() != null) {
					// A join still in progress is cancelled directly on a plain thread. A
					// completed membership goes through the leave task instead.
					if (getBoostService().isJoining()) {
						new ResetStatsThread(this).start();
					} else {
						new LeaveGroupTask(ManageGroupActivity.this).execute();
					}
				}
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		} else if (v.getId() == R.id.button_join) {
			Analytics.logEvent("Tap_Join_Group");
			// Joining is skipped when already leading or a member. A service error is logged and
			// the join flow continues.
			if (getBoostService() != null) {
				try {
					if (getBoostService().isMaster()) {
						return;
					}
					if (getBoostService().isSlave()) {
						return;
					}
				} catch (Exception e) {
					AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
				}
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				showToast(getString(R.string.bluetooth_not_present));
			} else if (!adapter.isEnabled()) {
				// Asks the user to turn Bluetooth on with request code 2. Acceptance continues in
				// onActivityResult.
				Intent enableintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableintent, 2);
			} else {
				startActivityForResult(new Intent(this, ConnectToMasterActivity.class), 4);
			}
		} else if (v.getId() == R.id.button_update_nickname) {
			Analytics.logEvent("Tap_Update_Nickname");
			showNicknameDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hides the group_benefit panel in landscape and shows it again in portrait. onResume
		// applies the same landscape rule.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.group_benefit).setVisibility(View.GONE);
		} else {
			findViewById(R.id.group_benefit).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the long overload of the support activity, not Activity's int variant
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		// Theme 0 selects the light layout, and any other value selects the dark one. Both must
		// contain every id used in this class.
		if (BrowserActivity.getCurrentTheme() == 0) {
			setContentView(R.layout.manage_group);
		} else {
			setContentView(R.layout.manage_group_dark);
		}
		// The progress spinner starts hidden, and onResume hides it again.
		setSupportProgressBarIndeterminateVisibility(false);
		// Each icon is decoded once here, reused on every refresh, and recycled in onDestroy.
		crownIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_crown));
		int imageWidth = getResources().getDimensionPixelSize(R.dimen.crown_width);
		int imageHeight = getResources().getDimensionPixelSize(R.dimen.crown_height);
		crownIcon.setBounds(0, 0, imageWidth, imageHeight);
		activeCrownIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_crown_active));
		activeCrownIcon.setBounds(0, 0, imageWidth, imageHeight);
		connectedIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_status));
		// The variables are reused for the connected icon, which has its own member dimensions.
		imageWidth = getResources().getDimensionPixelSize(R.dimen.member_width);
		imageHeight = getResources().getDimensionPixelSize(R.dimen.member_height);
		connectedIcon.setBounds(0, 0, imageWidth, imageHeight);
		// Every button gets both listeners: onTouch paints the pressed look and onClick performs
		// the action.
		findViewById(R.id.button_advertise).setOnClickListener(this);
		findViewById(R.id.button_join).setOnClickListener(this);
		findViewById(R.id.button_disband).setOnClickListener(this);
		findViewById(R.id.button_leave).setOnClickListener(this);
		findViewById(R.id.button_update_nickname).setOnClickListener(this);
		findViewById(R.id.button_advertise).setOnTouchListener(this);
		findViewById(R.id.button_join).setOnTouchListener(this);
		findViewById(R.id.button_disband).setOnTouchListener(this);
		findViewById(R.id.button_leave).setOnTouchListener(this);
		findViewById(R.id.button_update_nickname).setOnTouchListener(this);
		try {
			// A leader with no peers gets a hint. If the adapter is missing or already
			// discoverable it asks others to join, otherwise it says to advertise first.
			if (getBoostService() != null && getBoostService().isMaster()) {
				if (getBoostService().getPeerCount() <= 0) {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter == null || adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
						String requestText = getString(R.string.request_ask_other_to_join);
						showToast(requestText);
					} else {
						String requestText = getString(R.string.request_advertise_then_ask_other_to_join);
						showToast(requestText);
					}
				}
			}
		} catch (RemoteException e) {
			AppLogger.error(getClass(), "Error communicating with MicroCast");
		}
		// First draw of the screen. onResume, which follows, draws it again after registering the
		// receiver.
		refreshGroupViews();
	}
	
	@Override
	protected void onDestroy() {
		// Frees the bitmaps decoded in onCreate before the superclass tears down.
		recycleDrawable(crownIcon);
		recycleDrawable(activeCrownIcon);
		recycleDrawable(connectedIcon);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Paired with registerReceiver in onResume, so broadcasts are not handled while paused.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hidden again on every resume.
		setSupportProgressBarIndeterminateVisibility(false);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.group_benefit).setVisibility(View.GONE);
		}
		// Listens for adapter scan mode changes and four group service actions. GroupEventReceiver
		// handles each one and then refreshes.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.START_MASTER_NOTIFICATION_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.START_SLAVE_NOTIFICATION_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.UPDATE_SLAVE_NOTIFICATION_INTENT");
		registerReceiver(receiver, filter);
		// The state may have changed while paused, so the screen is redrawn after registering.
		refreshGroupViews();
	}

	/**
	 * On down and move it paints the pressed look: red background, white text, pressed icon. Any
	 * other action restores the idle look for the current theme. It always returns false so the
	 * click still fires. Colors are looked up on every event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int backgroundColor = getResources().getColor(R.color.transparent);
		int pressedBackgroundColor = getResources().getColor(R.color.my_button_bg_red);
		int transparentWhiteColor = getResources().getColor(R.color.white);
		ColorStateList titleColor = null;
		if (BrowserActivity.getCurrentTheme() == 0) {
			titleColor = getResources().getColorStateList(R.color.my_title_gray);
		} else {
			titleColor = getResources().getColorStateList(R.color.white);
		}
		if (view.getId() == R.id.button_advertise) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_advertise).setBackgroundColor(pressedBackgroundColor);
				((TextView) findViewById(R.id.button_advertise_text)).setTextColor(transparentWhiteColor);
				((ImageView) findViewById(R.id.button_advertise_img)).setImageResource(R.drawable.ic_create_group_pressed);
			} else {
				findViewById(R.id.button_advertise).setBackgroundColor(backgroundColor);
				((TextView) findViewById(R.id.button_advertise_text)).setTextColor(titleColor);
				// The dark theme uses the pressed icon in both states, so only theme 0 switches
				// back to the plain icon.
				if (BrowserActivity.getCurrentTheme() == 0) {					
					ImageView image = (ImageView) findViewById(R.id.button_advertise_img);
					image.setImageResource(R.drawable.ic_create_group);
				} else {
					((ImageView) findViewById(R.id.button_advertise_img)).setImageResource(R.drawable.ic_create_group_pressed);
				}
			}
		} else if (view.getId() == R.id.button_disband) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_disband).setBackgroundColor(pressedBackgroundColor);
				((TextView) findViewById(R.id.button_disband_text)).setTextColor(transparentWhiteColor);
				((ImageView) findViewById(R.id.button_disband_img)).setImageResource(R.drawable.ic_leave_group_pressed);
			} else {
				findViewById(R.id.button_disband).setBackgroundColor(backgroundColor);
				((TextView) findViewById(R.id.button_disband_text)).setTextColor(titleColor);
				if (BrowserActivity.getCurrentTheme() == 0) {
					((ImageView) findViewById(R.id.button_disband_img)).setImageResource(R.drawable.ic_leave_group);
				} else {
					((ImageView) findViewById(R.id.button_disband_img)).setImageResource(R.drawable.ic_leave_group_pressed);
				}
			}
		} else if (view.getId() == R.id.button_join) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_join).setBackgroundColor(pressedBackgroundColor);
				((TextView) findViewById(R.id.button_join_text)).setTextColor(transparentWhiteColor);
				((ImageView) findViewById(R.id.button_join_img)).setImageResource(R.drawable.ic_join_group_pressed);
			} else {
				findViewById(R.id.button_join).setBackgroundColor(backgroundColor);
				((TextView) findViewById(R.id.button_join_text)).setTextColor(titleColor);
				if (BrowserActivity.getCurrentTheme() == 0) {
					((ImageView) findViewById(R.id.button_join_img)).setImageResource(R.drawable.ic_join_group);
				} else {
					((ImageView) findViewById(R.id.button_join_img)).setImageResource(R.drawable.ic_join_group_pressed);
				}
			}
		} else if (view.getId() == R.id.button_leave) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_leave).setBackgroundColor(pressedBackgroundColor);
				((TextView) findViewById(R.id.button_leave_text)).setTextColor(transparentWhiteColor);
				((ImageView) findViewById(R.id.button_leave_img)).setImageResource(R.drawable.ic_leave_group_pressed);
			} else {
				findViewById(R.id.button_leave).setBackgroundColor(backgroundColor);
				((TextView) findViewById(R.id.button_leave_text)).setTextColor(titleColor);
				if (BrowserActivity.getCurrentTheme() == 0) {
					((ImageView) findViewById(R.id.button_leave_img)).setImageResource(R.drawable.ic_leave_group);
				} else {
					((ImageView) findViewById(R.id.button_leave_img)).setImageResource(R.drawable.ic_leave_group_pressed);
				}
			}
		} else if (view.getId() == R.id.button_update_nickname) {
			// This branch sets no icon on press. The shared line after the if block handles it.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_update_nickname).setBackgroundColor(pressedBackgroundColor);
				((TextView) findViewById(R.id.button_update_nickname_text)).setTextColor(transparentWhiteColor);
			} else {
				findViewById(R.id.button_update_nickname).setBackgroundColor(backgroundColor);
				((TextView) findViewById(R.id.button_update_nickname_text)).setTextColor(titleColor);
				if (BrowserActivity.getCurrentTheme() == 0) {
					((ImageView) findViewById(R.id.button_update_nickname_img)).setImageResource(R.drawable.ic_edit);
					// A light-theme release returns early with the plain icon, so the pressed icon
					// below is set only on press or a dark-theme release.
					return false;
				}
			}
			((ImageView) findViewById(R.id.button_update_nickname_img)).setImageResource(R.drawable.ic_edit_pressed);
		}
		return false;
	}

	/**
	 * Static nested receiver holding the activity it updates. It is registered only between
	 * onResume and onPause.
	 */
	private static final class GroupEventReceiver extends BroadcastReceiver {
		private ManageGroupActivity activity;
	
		GroupEventReceiver(ManageGroupActivity activity) {
				this.activity = activity;
			}

		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Scan mode changes are reported only to a group leader. Other roles, or a service
			// error, return early and skip the refresh.
			if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
				try {
					if (activity.getBoostService() == null
							|| !activity.getBoostService().isMaster())
						return;
				} catch (Exception e) {
					AppLogger.logException(
							VideoPlayerActivity.class,
							"Error while communicating with microcast",
							e);
					return;
				}
				// Connectable but not discoverable shows the hidden toast, and discoverable shows
				// the visible toast. Any other scan mode shows no toast.
				if (intent
						.getExtras()
						.getInt(BluetoothAdapter.EXTRA_SCAN_MODE) == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
					String text = activity
							.getString(R.string.status_group_hidden);
					activity.showToast(text);
				} else if (intent.getExtras().getInt(
						BluetoothAdapter.EXTRA_SCAN_MODE) == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					String text = activity
							.getString(R.string.status_group_visible);
					activity.showToast(text);
				}
			} else if (action
					.equals("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT")) {
				// only the view refresh below is needed
			} else if (action
					.equals("shoelacewireless.videobee.BoostService.START_MASTER_NOTIFICATION_INTENT")) {
				// The three service actions update the system notification through BrowserActivity
				// helpers, then the screen is refreshed.
				BrowserActivity.showLaunchNotification(activity);
			} else if (action
					.equals("shoelacewireless.videobee.BoostService.START_SLAVE_NOTIFICATION_INTENT")) {
				BrowserActivity.showConnectingNotification(activity);
			} else if (action
					.equals("shoelacewireless.videobee.BoostService.UPDATE_SLAVE_NOTIFICATION_INTENT")) {
				// getStringExtra returns null when the extra is absent, and that null is passed on
				// to the notification as is.
				String name = intent
						.getStringExtra("shoelacewireless.videobee.BoostService.MASTER_NAME_EXTRA");
				BrowserActivity
						.showConnectedNotification(activity, name);
			}
			// Reached by every action except an early return from the scan mode branch.
			activity.refreshGroupViews();
		}
	}

	/**
	 * Posted with a delay from onActivityResult. It carries the picker's result intent until the
	 * join starts.
	 */
	private static final class StartJoinRunnable implements Runnable {
		private ManageGroupActivity activity;
		private final Intent intent;

		StartJoinRunnable(ManageGroupActivity activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		public final void run() {
			// The join task receives the leader nickname and address extras written by the picker
			// activity.
			new JoinGroupTask(activity, intent
					.getStringExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.NICKNAME_EXTRA"),
					intent
							.getStringExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.ADDRESS_EXTRA"))
					.execute();
			// The joining toast is shown right after the task is started.
			activity.showToast(activity.getString(R.string.joining));
		}
	}

	/**
	 * Calls cancelJoin on its own thread. An unbound service is skipped, and any error is logged.
	 */
	private static final class ResetStatsThread extends Thread {
		private ManageGroupActivity activity;

		ResetStatsThread(ManageGroupActivity activity) {
			this.activity = activity;
		}

		public final void run() {
			try {
				RemoteBoostService boostService = activity.getBoostService();
				if (boostService != null) {
					boostService.cancelJoin();
				}
			} catch (Exception e) {
				AppLogger.logException(
						BrowserActivity.class,
						"Error while communicating with microcast",
						e);
			}
		}
	}

	/**
	 * Clears the nickname field when a touch is released over the clear icon.
	 */
	private static final class ClearIconTouchListener implements View.OnTouchListener {
		private final int imageWidth;
		private final StyledEditText editText;

		ClearIconTouchListener(ManageGroupActivity activity, StyledEditText editText, int imageWidth) {
			this.editText = editText;
			this.imageWidth = imageWidth;
		}

		public final boolean onTouch(View v, MotionEvent event) {
			// Index 2 of getCompoundDrawables is the right-hand drawable, so taps count only while
			// the clear icon is shown.
			if (editText.getCompoundDrawables()[2] != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The icon sits at the right edge inside the padding. For example, with width
					// 400, right padding 16 and icon width 40, a release at x greater than 344
					// clears the field.
					if (event.getX() > editText.getWidth()
							- editText.getPaddingRight()
							- imageWidth) {
						// setText also fires ClearIconWatcher, which removes the icon as well. The
						// explicit removal below gives the same result.
						editText.setText("");
						editText.setCompoundDrawables(null, null, null, null);
					}
				}
			}
			// Returns false so the field still gets the touch for focus and cursor placement.
			return false;
		}
	}

	/**
	 * Keeps the clear icon in step with the text: shown when the field has text, removed when it
	 * is empty.
	 */
	private static final class ClearIconWatcher implements TextWatcher {
		private final StyledEditText editText;
		private final Drawable clearIcon;

		ClearIconWatcher(ManageGroupActivity activity, StyledEditText editText, Drawable clearIcon) {
			this.editText = editText;
			this.clearIcon = clearIcon;
		}

		public final void afterTextChanged(Editable s) {
		}

		public final void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		public final void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the field rather than the callback's sequence, but both hold the same content
			// at this point.
			String text = editText.getText().toString();
			// The icon passed in already has its bounds set, so it can go straight to
			// setCompoundDrawables.
			Drawable right = text.equals("") ? null : clearIcon;
			editText.setCompoundDrawables(null, null, right, null);
		}
	}

	/**
	 * Handles OK in the nickname dialog. It reads the field from the layout that was inflated for
	 * this dialog.
	 */
	private static final class SaveNicknameListener implements DialogInterface.OnClickListener {
		private ManageGroupActivity activity;
		private final View dialogLayout;

		SaveNicknameListener(ManageGroupActivity activity, View dialogLayout) {
			this.activity = activity;
			this.dialogLayout = dialogLayout;
		}

		public final void onClick(DialogInterface dialog, int id) {
			Analytics.logEvent("Tap_Update_Nickname_Confirm");
			StyledEditText nickname = (StyledEditText) dialogLayout
					.findViewById(R.id.updated_nickname);
			String newNickName = nickname.getText().toString();
			// An empty name shows a long centered toast and opens a fresh dialog, since the OK
			// button closes the current one.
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
					// The flag lives in the app's default shared preferences, so other screens
					// reading that key see it.
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(activity);
					boolean nickNameInitialized = preferences.getBoolean(
							"nickname_initialized", false);
					if (!nickNameInitialized) {
						SharedPreferences.Editor edit = preferences.edit();
						edit.putBoolean("nickname_initialized", true);
						edit.apply();
					}
					// The confirmation toast includes the new name through the nickname_updated
					// format.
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

	/**
	 * Handles Cancel in the nickname dialog and logs the cancel analytics event.
	 */
	private static final class CancelNicknameListener implements DialogInterface.OnClickListener {
		CancelNicknameListener(ManageGroupActivity manageGroupActivity) {
		}

		public final void onClick(DialogInterface dialog, int id) {
			Analytics.logEvent("Tap_Update_Nickname_Cancel");
			// Cancelling closes the dialog, and the service's nickname is left unchanged.
			dialog.cancel();
		}
	}

	/**
	 * Runs on the background thread posted from onClick. It starts listening on the service, then
	 * asks the user to make the adapter discoverable.
	 */
	private static final class ScanAndAdvertiseRunnable implements Runnable {
		private ManageGroupActivity activity;

		ScanAndAdvertiseRunnable(ManageGroupActivity activity) {
			this.activity = activity;
		}

		public final void run() {
			try {
				// Listening starts before the discoverable request. Any exception from either step
				// is logged, and no request is made after a failure.
				activity.getBoostService().startListening();
				Intent discoverableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				// Asks for 120 seconds of discoverability.
				discoverableIntent
						.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
								120);
				// Request code 1. On acceptance, onActivityResult starts the advertise task when
				// this device is not yet leading.
				activity.startActivityForResult(discoverableIntent, 1);
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class,
						"Error reseting Bluetooth", e);
			}
		}
	}
}
