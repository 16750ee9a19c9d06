/*
 * Drives the main screen: a landing page, a built-in browser limited to a fixed list of video
 * hosts, and a sliding settings menu, together with group and boost controls backed by a bound
 * remote service. onCreate builds the themed layout, restores preferences, wires every control to
 * onClick and onTouch, and passes the launching intent to handleIntent. onResume registers three
 * broadcast receivers and onPause removes them; bind, unbind, resume, broadcasts and finished
 * tasks all feed into updateButtons, updateGroupMode, updateStats and updateDownloadMode, which
 * read the service state through getBoostService. Bluetooth actions enable the adapter on a
 * background looper, then return to the UI thread to start system requests whose results arrive in
 * onActivityResult. Static fields hold the two web views and the theme, rotation and HD flags, so
 * the static getters and notification helpers work without an instance.
 */
package sw.videob.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.BoostService;
import sw.videob.BoostServiceUI;
import sw.videob.CacheStatistics;
import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.stats.Analytics;
import sw.videob.stats.LogManager;
import sw.videob.storage.DownloadManager;
import sw.videob.ui.adblock.AdBlocker;
import sw.videob.util.AppLogger;
import sw.videob.util.BackgroundThread;
import sw.videob.util.NetworkUtils;
import sw.videob.util.NotificationBanner;
import sw.videob.util.Storage;
import sw.videob.parser.DailymotionResolver;
import sw.videob.parser.UstreamHandler;
import sw.videob.util.Utils;

public class BrowserActivity extends CustomSlidingActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Static so getWebView and getVideoWebView can return it without an instance; each onCreate
	 * overwrites both views with the newest activity's views, so after a theme restart they point
	 * at the new layout. Null until the first onCreate.
	 */
	private static CustomWebView webView;
	private static CustomWebView webViewTop;
	/**
	 * Static, so NotificationBanner.attach runs only for the first activity instance created in
	 * the process.
	 */
	private static boolean initialized;
	private static boolean unusedFlag=false;
	/**
	 * Theme index: 0 selects the light layouts, drawables and colours, any other value the dark
	 * ones. Loaded from "current_theme" in onCreate and flipped by the theme button before the
	 * activity restarts.
	 */
	private static int currentTheme=0;
	/**
	 * Mirror of the rotation preference: loaded in onCreate with a default of true, toggled in
	 * onClick, and exposed through isRotationLeft.
	 */
	private static boolean rotateLeft=false;
    /**
     * Current HD setting, set in onCreate from its preference, by the settings toggle and by
     * accepting the unlock dialog; atomic, so isYoutubeHd returns the latest set from whichever
     * thread reads it.
     */
    private static AtomicBoolean youtubeHd = new AtomicBoolean(); 
	/**
	 * Exact host names accepted by isSupportedUrl. Matching is by string equality, so each
	 * subdomain must be listed on its own; a parent domain alone does not cover it.
	 */
	private static String supportedHosts[]=new String[]{"youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be", "www.youtu.be", "m.youtu.be", "www.metacafe.com", "touch.dailymotion.com", "www.dailymotion.com", "dailymotion.com", "screen.yahoo.com", "vimeo.com", "www.vimeo.com", "ustream.tv", "m.ustream.tv", "www.ustream.tv", "m.mp3.zing.vn", "www.nhaccuatui.com", "m.nhaccuatui.com", "nhaccuatui.com"};
	private LinearLayout bookmarksView;
	ProgressWheel cacheProgress;
	/**
	 * Icon drawables decoded in onCreate (cancelIcon only when showNicknameDialog runs) and
	 * recycled in onDestroy; cancelIcon stays null until the nickname dialog is first shown, which
	 * recycleDrawable tolerates.
	 */
	private Drawable groupStatusIcon;
	private Drawable crownIcon;
	private Drawable crownActiveIcon;
	private Drawable playIcon;
	private Drawable cancelIcon;
	private TextView myGroupText;
	/**
	 * Filled by updateStats with a short formatted byte count, or n/a when the service has no
	 * statistics.
	 */
	private TextView mobileDataUsed;
	private TextView bandwidthSaved;
	private TextView quickNavigateText;
	/**
	 * Shown by updateButtons only while the service reports a boosting title; it receives the
	 * service in onServiceBound and null in onServiceUnbound.
	 */
	private BoostingStatsView boostingStats;
	/**
	 * Main-looper handler created in onCreate before the first updateButtons call, which posts
	 * updateStats through it once a service is bound.
	 */
	Handler handler;
	/**
	 * True when the page was opened by an intent without the INVOKDED_FROM_INSIDE extra. Read and
	 * cleared by doOnKeyDown. When true, backing out of the browser to the landing page also
	 * finishes the activity.
	 */
	private boolean invokedFromOutside=false;
	/**
	 * Set only by markFinishing from the exit dialog and cleared by the theme switch; onDestroy
	 * stops both services only when it is true, so a plain finish keeps them running.
	 */
	boolean finishing=false;
	/**
	 * Guards reads and writes of the download-mode preferences. Java monitors are reentrant, so
	 * applyDownloadMode can take it again while updateDownloadMode already holds it.
	 */
	private final Object prefsLock=new Object();
	/**
	 * Serialises the title label and icon changes made by updateGroupMode.
	 */
	private final Object groupLock=new Object();
	/**
	 * Bluetooth state captured in onCreate; showExitDialog pre-checks the turn-off box only when
	 * Bluetooth was off at that moment but is on when the dialog opens.
	 */
	private boolean bluetoothWasOn=false;
	
	/**
	 * Posts notification id 2, whose tap brings this activity up as a launcher entry; posting
	 * again with the same id replaces the earlier one rather than adding another.
	 */
	public static void showLaunchNotification(Context cx) {
		Intent i=new Intent(cx, BrowserActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pi=PendingIntent.getActivity(cx, 0, i, 0);
		Notification n=new Notification.Builder(cx)
		.setContentTitle(cx.getText(R.string.app_name))
		.setContentText(cx.getText(R.string.notification_group_master))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setContentIntent(pi)				
		.build();

		NotificationManager mNotificationManager =
				(NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(2,n);
		
	}
	
	/**
	 * Posts or updates notification id 3 with a determinate bar out of 100: progress 42 shows
	 * "42%" in the text and fills 42/100 of the bar. Tapping opens MyVideosActivity.
	 */
	public static void showDownloadProgress(Context cx, int progress) {
		AppLogger.error(BrowserActivity.class, "Video download progressed : "+progress);
		PendingIntent pi=PendingIntent.getActivity(cx, 0, new Intent(cx, MyVideosActivity.class), 0);
		Notification n=new Notification.Builder(cx)
		.setContentTitle(cx.getText(R.string.videobee_download))
		.setContentText(cx.getText(R.string.videobee_download_in_progress)+" : " + progress+"%")
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setProgress(100, progress, false)
		.setContentIntent(pi)				
		.build();

		NotificationManager mNotificationManager =
				(NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(3,n);
	}

	/**
	 * Uses notification id 1, the same id as showConnectingNotification, so "connected" replaces
	 * "connecting" in place; nick fills the format placeholder of the connected string.
	 */
	public static void showConnectedNotification(Context cx, String nick) {
		Intent i=new Intent(cx, BrowserActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pi=PendingIntent.getActivity(cx, 0, i, 0);
		String content=String.format(cx.getText(R.string.notification_connected_to).toString(), nick);
		Notification n=new Notification.Builder(cx)
		.setContentTitle(cx.getText(R.string.app_name))
		.setContentText(content)
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setContentIntent(pi)				
		.build();

		NotificationManager mNotificationManager =
				(NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(1,n);
	}
	
	/**
	 * Builds a chooser around a mailto view intent and adds, as initial extra targets, an
	 * ACTION_SEND intent for each installed text-sharing activity whose package name contains one
	 * of a fixed set of substrings; each extra target carries shareText as EXTRA_TEXT.
	 */
	public static void shareContent(Context cx, String title, String subject, String shareText) {
        final Intent emailIntent = new Intent (Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse("mailto:?subject=" + subject + "&body=" + shareText));
        Intent chooseFirst=Intent.createChooser(emailIntent, title);
        PackageManager pm = cx.getPackageManager();
        final Intent chooseOptions = new Intent(Intent.ACTION_SEND);
        chooseOptions.setType("text/plain");
        // Query for every activity that accepts plain-text ACTION_SEND; the loop below filters
        // these by package name.
        final List<ResolveInfo> resInfoList = pm.queryIntentActivities(chooseOptions, 0);
  
        List<LabeledIntent> intentList=new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfoList.size(); i++) {
			ResolveInfo resInfo = resInfoList.get(i);
			String packageName = resInfo.activityInfo.packageName;
			// A package containing "android.email" pins the mail intent to that package; if
			// several match, the last one in query order wins.
			if(packageName.contains("android.email")) {
				emailIntent.setPackage(packageName);
			}
			else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("viber") || packageName.contains("whatsapp") || packageName.contains("com.google.android.apps.plus") || packageName.contains("com.google.android.talk") || packageName.contains("kik.android") || packageName.contains("line.android")) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));                   
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				// LabeledIntent keeps each app's own label and icon, so the extra entries look
				// like normal chooser rows.
				intentList.add(new LabeledIntent(intent, packageName, resInfo.loadLabel(pm), resInfo.icon));
			}
 	 
        }
        // convert arraylist to array and pass to extra_initial_intents
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[intentList.size()] );
        // Create the chooser
        chooseFirst.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        cx.startActivity(chooseFirst);
	}
	
	/**
	 * Opens a shared or viewed link in the browser when its host is supported. EXTRA_TEXT takes
	 * precedence over the data URI; an unsupported, empty or absent URL changes neither the screen
	 * nor invokedFromOutside.
	 */
	private void handleIntent(Intent intent) {
		if(intent!=null) {
			// Starts empty, so an intent with neither text nor data reaches isSupportedUrl with no
			// host and is rejected.
			String url="";
			
			if(intent.getExtras()!=null && intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
				url = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
			else if(intent.getData()!=null) {
				url = intent.getDataString();
			}
			
			if(isSupportedUrl(url)) {
				// The browser is made visible before the load; showBrowser decides the overlay
				// view from the URL the view held before this load.
				showBrowser();
				webView.loadUrl(url);
				// When the intent has no extras, or lacks this key, invokedFromOutside is set true.
				// In that case the back key finishes the activity on leaving the browser.
				if(intent.getExtras()==null || !intent.getExtras().containsKey("shoelacewireless.videobee.ui.BrowserActivty.INVOKDED_FROM_INSIDE"))
					invokedFromOutside=true;
				else
					invokedFromOutside=false;			
			}
		}
		
	}
	
	/**
	 * Called from onResume and onConfigurationChanged. In landscape the landing title, description
	 * and three buttons are hidden to leave room; any other orientation restores them.
	 */
	private void updateLandingLayout(Configuration config) {
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.landing_title).setVisibility(View.GONE);
			findViewById(R.id.landing_description).setVisibility(View.GONE);
			findViewById(R.id.landing_button_menu).setVisibility(View.GONE);
			findViewById(R.id.landing_button_exit).setVisibility(View.GONE);
			findViewById(R.id.landing_button_share_videobee).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.landing_title).setVisibility(View.VISIBLE);
			findViewById(R.id.landing_description).setVisibility(View.VISIBLE);
			findViewById(R.id.landing_button_menu).setVisibility(View.VISIBLE);
			findViewById(R.id.landing_button_exit).setVisibility(View.VISIBLE);
			findViewById(R.id.landing_button_share_videobee).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs quickConnect on the AsyncTask worker thread because it is a remote call. A null service
	 * or a RemoteException yields false, which onPostExecute turns into a failure toast before
	 * refreshing the buttons either way.
	 */
	private class QuickPairTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... v) {
			try {
				if(getBoostService()!=null) {
					return getBoostService().quickConnect();
				}
			} catch (RemoteException e) {
				AppLogger.error(BrowserActivity.class, "Error communicating to microcast service.");
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result) {
				showToast(getString(R.string.toast_quick_pair_failed));
			}
			updateButtons();
		}


	}


	/**
	 * Frees the pixel memory of a BitmapDrawable's bitmap. Null drawables, other drawable types,
	 * missing bitmaps and already recycled bitmaps are skipped, so a second call is harmless. A
	 * recycled bitmap can no longer be drawn, which is why this is called only from onDestroy.
	 */
	private static void recycleDrawable(Drawable d) {
		if(d!=null && (d instanceof BitmapDrawable)) {
			Bitmap b=((BitmapDrawable)d).getBitmap();
			if(b!=null) {
				if(!b.isRecycled()) {
					b.recycle();
				}
			}
		}
	}

	/**
	 * Flips the checkbox, then stores its new state under "reporting_enabled" and passes it to
	 * Analytics. onClick calls it at once when enabling and only after the confirmation dialog
	 * when disabling.
	 */
	void toggleReporting(CheckBox cb) {
		if(cb.isChecked()) {
			cb.setChecked(false);
		}
		else {
			cb.setChecked(true);				
		}
		boolean enable=cb.isChecked();
		SharedPreferences.Editor ee=PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this).edit();
		ee.putBoolean("reporting_enabled", enable);
		ee.apply();
		Analytics.setEnabled(enable);
	}

	/**
	 * Ends a join that onConnectingToGroup began: re-enables the same seven controls and maps a
	 * non-zero result to a toast. Codes 1, 2, 4, 5 and 6 have messages, with 4 naming masterName;
	 * 3 and any other code stay silent. updateButtons at the end makes visibility follow the new
	 * service state.
	 */
	void onJoinFinished(int result, String masterName) {
		findViewById(R.id.button_advertise).setEnabled(true);
		findViewById(R.id.button_join).setEnabled(true);
		findViewById(R.id.button_advertise_text).setEnabled(true);
		findViewById(R.id.button_join_text).setEnabled(true);
		findViewById(R.id.landing_button_create).setEnabled(true);
		findViewById(R.id.landing_button_join).setEnabled(true);
		findViewById(R.id.landing_button_quick_connect).setEnabled(true);
		if(result!=0) {
			switch(result) {
				case 1:
					showToast(getString(R.string.bluetooth_not_present));
					break;
				case 2:
					showToast(getString(R.string.unable_to_connect_to_master));
					break;
				case 4:
					showToast(String.format(getString(R.string.master_refused_connection), masterName));
					break;
				case 5:
					showToast(getString(R.string.upgrade_on_slave));
					break;
				case 6:
					showToast(getString(R.string.upgrade_on_master));
					break;
				default:
					break;
			}
		}
		updateButtons();
	}

	/**
	 * Disables the create and join controls while a connection attempt runs and shows the group
	 * name in the status bar, e.g. groupName "Den" gives the connecting text followed by " Den ...
	 * ". onJoinFinished re-enables them.
	 */
	void onConnectingToGroup(String groupName) {
		findViewById(R.id.button_advertise).setEnabled(false);
		findViewById(R.id.button_join).setEnabled(false);
		findViewById(R.id.button_advertise_text).setEnabled(false);
		findViewById(R.id.button_join_text).setEnabled(false);
		findViewById(R.id.landing_button_create).setEnabled(false);
		findViewById(R.id.landing_button_join).setEnabled(false);
		findViewById(R.id.landing_button_quick_connect).setEnabled(false);
		String connecting=getString(R.string.connecting_to_group) + " " + groupName + " ... ";
		((TextView)findViewById(R.id.download_status_bar)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.download_status_bar)).setText(connecting);
	}

	/**
	 * Called by the exit dialog just before finish, so onDestroy sees the flag and stops the
	 * services.
	 */
	void markFinishing() {
		finishing=true;
	}
	
	/** Called when the activity is first created. */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both services are started, not only bound, so they outlive this activity; onDestroy
		// stops them only after a confirmed exit.
		super.onCreate(savedInstanceState);
		startService(new Intent(this, BoostService.class));
		startService(new Intent(this, BoostServiceUI.class));
		AdBlocker.loadHosts(this);
		
		LogManager.openLog(1, "custom-event.log", true);
			
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
		prefs.edit();
		// The theme is read before setContentView because it selects between the light and dark
		// layouts.
		currentTheme=prefs.getInt("current_theme", 0);
		
		if(currentTheme==0)
			setContentView(R.layout.browser);
		else
			setContentView(R.layout.browser_dark);
    
		// Below SDK 14 three bookmarks are hidden and the second-row padding views shown; SDK 14
		// and 15 hide two bookmarks and drop the padding; 16 and later show all three with no
		// padding.
		if(Build.VERSION.SDK_INT<14) {
			findViewById(R.id.bookmark_ustream).setVisibility(View.GONE);
			findViewById(R.id.bookmark_yahoo).setVisibility(View.GONE);
			findViewById(R.id.bookmark_vimeo).setVisibility(View.GONE);
			findViewById(R.id.bookmark_2nd_row_padding_left).setVisibility(View.VISIBLE);
			findViewById(R.id.bookmark_2nd_row_padding_right).setVisibility(View.VISIBLE);
		}
		else if(Build.VERSION.SDK_INT==14 || Build.VERSION.SDK_INT==15) {
			findViewById(R.id.bookmark_ustream).setVisibility(View.GONE);			
			findViewById(R.id.bookmark_vimeo).setVisibility(View.GONE);
			findViewById(R.id.bookmark_2nd_row_padding_left).setVisibility(View.GONE);
			findViewById(R.id.bookmark_2nd_row_padding_right).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.bookmark_ustream).setVisibility(View.VISIBLE);
			findViewById(R.id.bookmark_yahoo).setVisibility(View.VISIBLE);
			findViewById(R.id.bookmark_vimeo).setVisibility(View.VISIBLE);
			findViewById(R.id.bookmark_2nd_row_padding_left).setVisibility(View.GONE);
			findViewById(R.id.bookmark_2nd_row_padding_right).setVisibility(View.GONE);			
		}
		
		// Logs which theme this instance was created with, as "light" for index 0 and "dark"
		// otherwise.
		Map<String, String> params = new HashMap<String, String>();
		if(currentTheme==0) {
			params.put("Chosen_Theme", "light");
		}
		else {
			params.put("Chosen_Theme", "dark");
		}
		Analytics.logEventWithParams("Create_Activity_With_Theme", params);
		
		if(!initialized) {
			NotificationBanner.getInstance().attach(BrowserActivity.this);
			initialized=true;
		}
		
		// The sliding menu's behind view follows the same theme choice as the main layout.
		if(currentTheme==0)
			setBehindContentLayout(R.layout.sliding_menu);
		else
			setBehindContentLayout(R.layout.sliding_menu_dark);
		
		// Rotation direction defaults to left when never stored; the row label, description and
		// icon below follow it.
		rotateLeft=prefs.getBoolean("shoelacewireless.videobee.ui.BrowserActivty.ROTATION_LEFT_PREF", true);
	
		if(rotateLeft) {
			((TextView)findViewById(R.id.button_settings_rotate_text)).setText(R.string.settings_rotate_left);
			((TextView)findViewById(R.id.button_settings_rotate_subtext)).setText(R.string.settings_rotate_left_description);
			((ImageView)findViewById(R.id.button_settings_rotate_img)).setImageResource(R.drawable.ic_rotate_left_active);
		}
		else {
			((TextView)findViewById(R.id.button_settings_rotate_text)).setText(R.string.settings_rotate_right);
			((TextView)findViewById(R.id.button_settings_rotate_subtext)).setText(R.string.settings_rotate_right_description);
			((ImageView)findViewById(R.id.button_settings_rotate_img)).setImageResource(R.drawable.ic_rotate_active);			
		}
		
		
		// Touch mode 0 is the sliding menu library's margin mode: a drag opens the menu only when
		// it starts within the threshold set below.
		getSlidingMenu().setTouchModeAbove(0);
		// 100 dp converted to pixels for the current screen, e.g. 200 px at a density of 2.0.
		int marginTouchThreashold=(int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 100,
				getResources().getDisplayMetrics());
		getSlidingMenu().setTouchmodeMarginThreshold(marginTouchThreashold);
		getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
		getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
		getSlidingMenu().setShadowDrawable(R.drawable.shadow);
		// Every control routes to this activity's onClick; the title and menu rows also go to
		// onTouch for their pressed colours.
		findViewById(R.id.bookmark_youtube).setOnClickListener(this);
		findViewById(R.id.bookmark_nct).setOnClickListener(this);
		findViewById(R.id.bookmark_zing).setOnClickListener(this);
		findViewById(R.id.bookmark_yahoo).setOnClickListener(this);
		findViewById(R.id.bookmark_vimeo).setOnClickListener(this);
		findViewById(R.id.bookmark_metacafe).setOnClickListener(this);
		findViewById(R.id.bookmark_dailymotion).setOnClickListener(this);
		findViewById(R.id.bookmark_ustream).setOnClickListener(this);
		findViewById(R.id.button_advertise).setOnClickListener(this);
		findViewById(R.id.button_disband).setOnClickListener(this);
		findViewById(R.id.button_join).setOnClickListener(this);
		findViewById(R.id.button_leave).setOnClickListener(this);
		findViewById(R.id.button_quick_navigate).setOnClickListener(this);
		findViewById(R.id.button_delete_url).setOnClickListener(this);
		findViewById(R.id.button_advertise).setOnTouchListener(this);
		findViewById(R.id.button_disband).setOnTouchListener(this);
		findViewById(R.id.button_join).setOnTouchListener(this);
		findViewById(R.id.button_leave).setOnTouchListener(this);
		findViewById(R.id.landing_button_create).setOnClickListener(this);
		findViewById(R.id.landing_button_advertise).setOnClickListener(this);
		findViewById(R.id.landing_button_disband).setOnClickListener(this);
		findViewById(R.id.landing_button_join).setOnClickListener(this);
		findViewById(R.id.landing_button_leave).setOnClickListener(this);
		findViewById(R.id.landing_button_menu).setOnClickListener(this);
		findViewById(R.id.download_status_bar).setOnClickListener(this);
		findViewById(R.id.title_reload_btn).setOnClickListener(this);
		findViewById(R.id.title_my_videos_btn).setOnClickListener(this);
		findViewById(R.id.title_home_btn).setOnClickListener(this);
		findViewById(R.id.title_download_mode_btn).setOnClickListener(this);
		findViewById(R.id.title_group_mode_btn).setOnClickListener(this);
		findViewById(R.id.title_reload_btn).setOnTouchListener(this);
		findViewById(R.id.title_my_videos_btn).setOnTouchListener(this);
		findViewById(R.id.title_home_btn).setOnTouchListener(this);
		findViewById(R.id.title_download_mode_btn).setOnTouchListener(this);
		findViewById(R.id.title_group_mode_btn).setOnTouchListener(this);		
		findViewById(R.id.landing_button_my_videos).setOnClickListener(this);
		findViewById(R.id.landing_button_select_streaming_mode).setOnClickListener(this);
		findViewById(R.id.landing_button_settings).setOnClickListener(this);
		findViewById(R.id.landing_button_quick_connect).setOnClickListener(this);
		findViewById(R.id.landing_button_quick_disconnect).setOnClickListener(this);
		findViewById(R.id.landing_button_exit).setOnClickListener(this);
		findViewById(R.id.landing_button_share_videobee).setOnClickListener(this);
		findViewById(R.id.button_statistics).setOnClickListener(this);		
		findViewById(R.id.button_settings_update_nickname).setOnClickListener(this);		
		findViewById(R.id.button_settings_manage_group).setOnClickListener(this);		
		findViewById(R.id.button_settings_clear_cache).setOnClickListener(this);		
		findViewById(R.id.button_settings_clear_statistics).setOnClickListener(this);		
		findViewById(R.id.button_settings_switch_theme).setOnClickListener(this);		
		findViewById(R.id.button_settings_report_statistics).setOnClickListener(this);		
		findViewById(R.id.button_settings_quick_guide).setOnClickListener(this);		
		findViewById(R.id.button_settings_feedback).setOnClickListener(this);		
		findViewById(R.id.button_settings_about_videobee).setOnClickListener(this);		
		findViewById(R.id.button_settings_rotate).setOnClickListener(this);		
		findViewById(R.id.button_settings_youtube_hd).setOnClickListener(this);		
		findViewById(R.id.button_settings_unlock_youtube_hd).setOnClickListener(this);		
		findViewById(R.id.button_settings_netup).setOnClickListener(this);		
		findViewById(R.id.button_settings_update_nickname).setOnTouchListener(this);		
		findViewById(R.id.button_settings_manage_group).setOnTouchListener(this);		
		findViewById(R.id.button_settings_clear_cache).setOnTouchListener(this);		
		findViewById(R.id.button_settings_switch_theme).setOnTouchListener(this);		
		findViewById(R.id.button_settings_clear_statistics).setOnTouchListener(this);		
		findViewById(R.id.button_settings_report_statistics).setOnTouchListener(this);		
		findViewById(R.id.button_settings_quick_guide).setOnTouchListener(this);		
		findViewById(R.id.button_settings_feedback).setOnTouchListener(this);		
		findViewById(R.id.button_settings_about_videobee).setOnTouchListener(this);		
		findViewById(R.id.notification_banner).setOnClickListener(this);
		findViewById(R.id.button_settings_rotate).setOnTouchListener(this);		
		findViewById(R.id.button_settings_youtube_hd).setOnTouchListener(this);		
		findViewById(R.id.button_settings_netup).setOnTouchListener(this);		
		((StyledEditText)findViewById(R.id.text_quick_navigate)).addTextChangedListener(new TextWatcher() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// Each edit resets the field to the theme's normal edit background; setBackground
				// needs SDK 16, so older releases use the deprecated setBackgroundDrawable.
				if(Build.VERSION.SDK_INT<16) {
					((StyledEditText)findViewById(R.id.text_quick_navigate)).setBackgroundDrawable(getResources().getDrawable((currentTheme==0) ? R.drawable.edit_text_bg : R.drawable.edit_text_bg_dark));					
				}
				else {
					((StyledEditText)findViewById(R.id.text_quick_navigate)).setBackground(getResources().getDrawable((currentTheme==0) ? R.drawable.edit_text_bg : R.drawable.edit_text_bg_dark));
				}
				// The delete button is shown only while the field holds text.
				if(sequence==null || sequence.length()==0) {
					findViewById(R.id.button_delete_url).setVisibility(View.GONE);
				}
				else {
					findViewById(R.id.button_delete_url).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		
		quickNavigateText=(EditText)findViewById(R.id.text_quick_navigate);
		// Pressing Enter in the field navigates the same way as the quick-navigate button.
		quickNavigateText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the enter key's key-down navigates, not the key-up that follows
				if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN)  {
					String uri=quickNavigateText.getText().toString();
					if(!uri.contains("http://") && !uri.contains("https://")){
						uri="http://"+uri;
					}
					// Unsupported hosts get a centred toast and the current page stays as it is.
					if(!isSupportedUrl(uri)) {
						Utils.showToast(BrowserActivity.this, getString(R.string.site_not_supported), Toast.LENGTH_SHORT, Gravity.CENTER);
					}
					else {
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(quickNavigateText.getWindowToken(), 0);
						getSlidingMenu().toggle();
						showBrowser();
						webView.loadUrl(uri);
						webView.requestFocus(View.FOCUS_DOWN);
					}
				}

				// Returning false leaves every key, Enter included, to the field's default
				// handling as well.
				return false;
			}
		});
		
		
		myGroupText = (TextView) findViewById(R.id.my_group);
		
		// Captured so the exit dialog can tell whether Bluetooth was switched on during this
		// session.
		bluetoothWasOn=NetworkUtils.isBluetoothEnabled();
		
		// Landing images are decoded into bitmaps here, rather than set as resources, so onDestroy
		// can recycle them.
		if(currentTheme==0) {
			((ImageView)findViewById(R.id.landing_pg_img_left)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_landing_left));
			((ImageView)findViewById(R.id.landing_pg_img_right)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_landing_right));
		}
		else {
			((ImageView)findViewById(R.id.landing_pg_img_left)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_landing_left_dark));
			((ImageView)findViewById(R.id.landing_pg_img_right)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_landing_right_dark));
		}
		
		// Bounds are set explicitly because these drawables are used as compound drawables, which
		// draw at their set bounds.
		crownIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_crown));
		int crownWidth=getResources().getDimensionPixelSize(R.dimen.crown_width);
		int crownHeight=getResources().getDimensionPixelSize(R.dimen.crown_height);
		crownIcon.setBounds(0, 0, crownWidth, crownHeight);
		
		crownActiveIcon= new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_crown_active));
		crownActiveIcon.setBounds(0, 0, crownWidth, crownHeight);
		
		groupStatusIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_group_status));
		
		int memberWidth=getResources().getDimensionPixelSize(R.dimen.member_width);
		int memberHeight=getResources().getDimensionPixelSize(R.dimen.member_height);
		
		groupStatusIcon.setBounds(0, 0,memberWidth, memberHeight);
		
		playIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_player_play));
		
		// The play icon reuses the member dimensions.
		int playWidth=getResources().getDimensionPixelSize(R.dimen.member_width);
		int playHeight=getResources().getDimensionPixelSize(R.dimen.member_height);
		
		playIcon.setBounds(0, 0,playWidth, playHeight);
		
		TextView month_used_mobile_data = (TextView)findViewById(R.id.month_used_mobile_data);
		TextView month_bandwidth = (TextView)findViewById(R.id.month_bandwidth);
		
		// Both period labels read "/" followed by the last-30-days text.
		month_used_mobile_data.setText("/" + getString(R.string.last_30_days));
		month_bandwidth.setText("/" + getString(R.string.last_30_days));
		
		mobileDataUsed=(TextView) findViewById(R.id.mobile_data_used);
		bandwidthSaved=(TextView) findViewById(R.id.bandwidth_saved);
		
		// On first run the key is written as true so it exists from then on; afterwards the stored
		// value wins.
		boolean reportingEnabled=true;
		if(!prefs.contains("reporting_enabled")) {
			SharedPreferences.Editor ed2=prefs.edit();
			ed2.putBoolean("reporting_enabled", true);
			reportingEnabled=true;
			ed2.apply();
		}
		else {
			reportingEnabled=prefs.getBoolean("reporting_enabled", true);
		}

		((CheckBox)findViewById(R.id.report_statistics_checkbox)).setChecked(reportingEnabled);
		Analytics.setEnabled(reportingEnabled);

		// HD defaults to off; the checkbox and youtubeHd are both set from the stored value.
		boolean youtubeHdEnabled=prefs.getBoolean("shoelacewireless.videobee.ui.BrowserActivty.YOUTUBE_HD_PREF", false);
		((CheckBox)findViewById(R.id.youtube_hd_checkbox)).setChecked(youtubeHdEnabled);
		youtubeHd.set(youtubeHdEnabled);
		webView=(CustomWebView) findViewById(R.id.webView);
		webViewTop=(CustomWebView) findViewById(R.id.webViewTop);
		
		findViewById(R.id.service_webview);
		
		// Both views share the same content frame, full-screen video frame and progress bar.
		webView.setBrowserView((FrameLayout) findViewById(R.id.BrowserContent));
		webViewTop.setBrowserView((FrameLayout) findViewById(R.id.BrowserContent));
		webView.setVideoView((FrameLayout) findViewById(R.id.FullScreenNativeVideo));
		webViewTop.setVideoView((FrameLayout) findViewById(R.id.FullScreenNativeVideo));
		webView.setProgressBar((ProgressBar) findViewById(R.id.progressBar));
		webViewTop.setProgressBar((ProgressBar) findViewById(R.id.progressBar));
		
		webView.getSettings().setSupportZoom(true);
	    webViewTop.getSettings().setSupportZoom(true);
	    webView.getSettings().setBuiltInZoomControls(true);
	    webViewTop.getSettings().setBuiltInZoomControls(true);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    webViewTop.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    
	    // JavaScript, DOM storage and cookies are on for both views; content access (settable only
	    // from SDK 11) and file access are off.
	    webView.getSettings().setJavaScriptEnabled(true);
	    webViewTop.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setDomStorageEnabled(true);
	    webViewTop.getSettings().setDomStorageEnabled(true);
	    CookieManager.getInstance().setAcceptCookie(true);
	    if(Build.VERSION.SDK_INT >= 11) {
	    	webView.getSettings().setAllowContentAccess(false);
	    	webViewTop.getSettings().setAllowContentAccess(false);
	    }
	    webView.getSettings().setAllowFileAccess(false);
	    webViewTop.getSettings().setAllowFileAccess(false);
	   
	    // A single launcher (ui.VideoPlayerLauncher) serves both views.
	    VideoPlayerLauncher videoPlayerLauncher=new VideoPlayerLauncher(BrowserActivity.this); 
		webView.setOnVideoStartedListener(videoPlayerLauncher);
		webViewTop.setOnVideoStartedListener(videoPlayerLauncher);
		bookmarksView=(LinearLayout) findViewById(R.id.bookmarksView);
				
		// The stats view gets a reference to this activity; its service is set later in
		// onServiceBound.
		boostingStats=(BoostingStatsView) findViewById(R.id.boosting_stats);
		boostingStats.setBrowserActivity(this);
		cacheProgress=(ProgressWheel) findViewById(R.id.cache_progress);
		// Created before updateButtons below, which posts updateStats through this handler.
		handler=new Handler(getMainLooper());
		// Reset before handleIntent, which sets it again only for a supported URL from an outside
		// intent.
		invokedFromOutside=false;
		handleIntent(getIntent());
		updateButtons();
		
		// Prompt counter: each start adds one and stores it, and the HD unlock dialog appears when
		// the count is a multiple of 5 and the liked flag is still false. Example: stored 4
		// becomes 5, 5 % 5 == 0, so the dialog shows; either dialog button resets the count to 0,
		// so the next prompt comes on the fifth start after.
		boolean likedOnFacebook=prefs.getBoolean("shoelacewireless.videobee.ui.BrowserActivity.LIKED_ON_FACEBOOK", false);
		
		int numStartsSinceLastLike=prefs.getInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_LAST_FACEBOOK_LIKE_PROMPT_PREF", 0);
		
		// A negative stored value restarts the count from zero.
		if(numStartsSinceLastLike<0) {
			numStartsSinceLastLike=0;
		}
		numStartsSinceLastLike++;
		
		prefs.edit().putInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_LAST_FACEBOOK_LIKE_PROMPT_PREF", numStartsSinceLastLike).apply();		
		
		if(!likedOnFacebook && numStartsSinceLastLike>0 && numStartsSinceLastLike%5==0) {
			showYoutubeHdDialog();	
		}
		
		// Same scheme with period 2 for showNetupDialog: stored 1 becomes 2 and shows the dialog,
		// stored 2 becomes 3 and does not.
		boolean signedUpForNetup = prefs.getBoolean("shoelacewireless.videobee.ui.BrowserActivity.SIGNED_UP_FOR_NETUP", false);
		
		int numStartsSinceNetupReq = prefs.getInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_NETUP_SIGNUP_PREF", 0);
		
		if(numStartsSinceNetupReq<0) {
			numStartsSinceNetupReq=0;
		}
		numStartsSinceNetupReq++;
		
		prefs.edit().putInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_NETUP_SIGNUP_PREF", numStartsSinceNetupReq).apply();		
		
		if(!signedUpForNetup && numStartsSinceNetupReq>0 && numStartsSinceNetupReq%2==0) {
			showNetupDialog();	
		}
		
		// Free internal storage below the critical threshold shows a toast and finishes the
		// activity; below the low threshold it only warns.
		if(Storage.getInternalAvailableBytes()<CacheStatistics.criticalStorageBytes) {
			showToast(String.format(getString(R.string.critical_low_storage), Utils.formatSizeShort(CacheStatistics.lowStorageBytes)));
			finish();
		}
		else if(Storage.getInternalAvailableBytes()<CacheStatistics.lowStorageBytes) {
			showToast(String.format(getString(R.string.warning_low_storage), Utils.formatSizeShort(CacheStatistics.lowStorageBytes)));
		}
	}
	
	/**
	 * Shows the HD unlock prompt. OK stores the liked flag as true, resets the prompt counter,
	 * ticks the HD checkbox and sets youtubeHd; "maybe later" stores false and resets the counter.
	 * updateButtons reads the liked flag to show the HD toggle in place of the unlock row.
	 */
	private void showYoutubeHdDialog() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View layout;
		
		// Below SDK 14 a layout variant without rounded corners is used; both variants share the
		// same view ids.
		if(Build.VERSION.SDK_INT<14) {
			layout = layoutInflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
		}
		else {
			layout = layoutInflater.inflate(R.layout.dialog_confirmation, null);
		}
		
  		((TextView) layout.findViewById(R.id.dialog_title)).setText(getString(R.string.unlock_youtube_hd));
  		TextView info=((TextView) layout.findViewById(R.id.dialog_info));
  		info.setText(getString(R.string.unlock_youtube_hd_prompt));
  		// A 1.2 multiplier adds spacing between the lines of the prompt text.
  		info.setLineSpacing(0.0f, 1.2f);
  		
  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
  		alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.ok,
           	    new DialogInterface.OnClickListener() {
  			 
           	      @Override
           	      public void onClick(DialogInterface dialog, int which) {
           	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
           	    	prefs.edit().putBoolean("shoelacewireless.videobee.ui.BrowserActivity.LIKED_ON_FACEBOOK", true).apply();
           	    	prefs.edit().putInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_LAST_FACEBOOK_LIKE_PROMPT_PREF", 0).apply();
           	    	((CheckBox)findViewById(R.id.youtube_hd_checkbox)).setChecked(true);
           	    	youtubeHd.set(true);
           	      }
           	    })
           	    .setNegativeButton(R.string.maybe_later,new DialogInterface.OnClickListener() {
           	      public void onClick(DialogInterface dialog, int which) {
           	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
           	    	prefs.edit().putBoolean("shoelacewireless.videobee.ui.BrowserActivity.LIKED_ON_FACEBOOK", false).apply();
           	    	prefs.edit().putInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_LAST_FACEBOOK_LIKE_PROMPT_PREF", 0).apply();
           	    	dialog.cancel();
           	      }
           	    });
  		
  		AlertDialog alertDialog = alertDialogBuilder.create();		
	    // Zero spacing lets the inflated layout fill the dialog to its edges.
	    alertDialog.setView(layout, 0, 0, 0, 0);
	    alertDialog.show();
	}
	
	/**
	 * Same prompt pattern as the HD dialog: OK stores the signed-up flag as true, "maybe later"
	 * stores false, and both reset the counter that onCreate uses.
	 */
	private void showNetupDialog() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View layout;
		
		if(Build.VERSION.SDK_INT<14) {
			layout = layoutInflater.inflate(R.layout.dialog_signup_netup_no_round_corner, null);
		}
		else {
			layout = layoutInflater.inflate(R.layout.dialog_signup_netup, null);
		}
		
  		((TextView) layout.findViewById(R.id.dialog_title)).setText(getString(R.string.netup_speed_up_your_internet));
  		TextView info=((TextView) layout.findViewById(R.id.dialog_info));
  		info.setText(getString(R.string.netup_info));
  		info.setLineSpacing(0.0f, 1.2f);
  		
  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
  		alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.ok,
           	    new DialogInterface.OnClickListener() {
  			 
           	      @Override
           	      public void onClick(DialogInterface dialog, int which) {
           	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
           	    	prefs.edit().putBoolean("shoelacewireless.videobee.ui.BrowserActivity.SIGNED_UP_FOR_NETUP", true).apply();
           	    	prefs.edit().putInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_NETUP_SIGNUP_PREF", 0).apply();
           	      }
           	    })
           	    .setNegativeButton(R.string.maybe_later,new DialogInterface.OnClickListener() {
           	      public void onClick(DialogInterface dialog, int which) {
           	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
           	    	prefs.edit().putBoolean("shoelacewireless.videobee.ui.BrowserActivity.SIGNED_UP_FOR_NETUP", false).apply();
           	    	prefs.edit().putInt("shoelacewireless.videobee.ui.BrowserActivity.NUM_STARTS_NETUP_SIGNUP_PREF", 0).apply();
           	    	dialog.cancel();
           	      }
           	    });
  		
  		AlertDialog alertDialog = alertDialogBuilder.create();		
	    alertDialog.setView(layout, 0, 0, 0, 0);
	    alertDialog.show();		
	}
 	
	/**
	 * Confirms exit. While Bluetooth is on, a turn-off option is shown, pre-checked only if
	 * Bluetooth was off when this activity was created. Yes marks the activity finishing and
	 * finishes it, which lets onDestroy stop the services; No only dismisses.
	 */
	private void showExitDialog() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View layout;
		
		if(Build.VERSION.SDK_INT<14) {
			layout = layoutInflater.inflate(R.layout.dialog_exit_no_round_corner, null);
		}
		else {
			layout = layoutInflater.inflate(R.layout.dialog_exit, null);
		}
		
  		((TextView) layout.findViewById(R.id.dialog_title)).setText(getString(R.string.exiting));
  		TextView info=((TextView) layout.findViewById(R.id.dialog_info));
  		final View turnOffBluetoothPrompt=layout.findViewById(R.id.prompt_turn_off_bluetooth);
  		final CheckBox turnOffBluetoothCheckbox=(CheckBox) layout.findViewById(R.id.checkbox_turn_off_bluetooth);
  		info.setText(getString(R.string.confirm_exiting));
  		
  		if(NetworkUtils.isBluetoothEnabled()) {
  			turnOffBluetoothPrompt.setVisibility(View.VISIBLE);
  			if(!bluetoothWasOn)
  				turnOffBluetoothCheckbox.setChecked(true);
  		}
  		else {
  			turnOffBluetoothPrompt.setVisibility(View.GONE);
  		}
  		
  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
  		alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.yes,
           	    new DialogInterface.OnClickListener() {
  			 
				@Override
           	      public void onClick(DialogInterface dialog, int which) {
           	    	// The Bluetooth choice counts only when the prompt was shown; the adapter is
           	    	// disabled only on SDK below 18 and only if it is still on.
           	    	if(turnOffBluetoothPrompt.getVisibility()==View.VISIBLE) {
           	    		if(turnOffBluetoothCheckbox.isChecked()) {
               	    		BluetoothAdapter defaultAdapter=BluetoothAdapter.getDefaultAdapter();
               	    		if(defaultAdapter!=null && defaultAdapter.isEnabled() && Build.VERSION.SDK_INT<18) {
               	    			defaultAdapter.disable();
               	    		}
               	    	}
           	    	}
           	    	// finishing must be set before finish, since onDestroy reads it to decide
           	    	// whether to stop the services.
           	    	markFinishing();
           	    	finish();
           	      }
           	    })
           	    .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
           	      public void onClick(DialogInterface dialog, int which) {
           	    	  dialog.dismiss();
           	      }
           	    });
  		
  		AlertDialog alertDialog = alertDialogBuilder.create();		
	    alertDialog.setView(layout, 0, 0, 0, 0);
	    alertDialog.show();
				
	}
	
	/**
	 * Lets the user edit the nickname, then optionally continues: showQuickPair leads to
	 * startQuickPair, showGroup to ManageGroupActivity, neither to a confirmation toast. Both true
	 * is refused with a log. The field is prefilled with the literal default when no service is
	 * bound, with an empty string when the service returns null, and keeps the default if the
	 * remote call throws.
	 */
	void showNicknameDialog(final boolean showQuickPair, final boolean showGroup) {
		if(showQuickPair && showGroup) {
			AppLogger.error(BrowserActivity.class, "Only allow to follow up with either quick pair or manage group, not both.");
			return;
		}
		
		String oldNickName="VideoBee";
  		
		if(getBoostService()!=null) {
  			try {
				oldNickName=getBoostService().getNickname();
				if(oldNickName==null)
					oldNickName="";  				
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class, "Error getting old nickname", e);
			}
		}
		
		LayoutInflater layoutInflater = getLayoutInflater();
		final View layout;
		
		if(Build.VERSION.SDK_INT<14) {
			layout = layoutInflater.inflate(R.layout.dialog_nickname_no_round_corner, null);
		}
		else {
			layout = layoutInflater.inflate(R.layout.dialog_nickname, null);
		}
		
  		((TextView) layout.findViewById(R.id.dialog_title)).setText(R.string.nick_name);  		
  		
  		// The old nickname is appended to the field's existing text.
  		final StyledEditText nickname = (StyledEditText)layout.findViewById(R.id.updated_nickname);
  		nickname.getText().append(oldNickName);
  		
  		cancelIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), 
  				R.drawable.ic_cancel));
  		
  		final int xWidth=getResources().getDimensionPixelSize(R.dimen.x_width);
		int xHeight=getResources().getDimensionPixelSize(R.dimen.x_height);
		
  		cancelIcon.setBounds(0, 0,xWidth, xHeight);
  		
  		// The clear icon appears at the right only while there is text to clear.
  		nickname.setCompoundDrawables(null, null, oldNickName.equals("") ? null : cancelIcon, null);
  		
  		nickname.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
                // Index 2 is the right-hand compound drawable; with no icon there is nothing to
                // hit.
                if (nickname.getCompoundDrawables()[2] == null) {
                	return false;
                }
                
                // Only a finger lift counts as a tap on the icon.
                if(event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                
                // A tap on the clear icon at the right edge empties the field
                if(event.getX() > nickname.getWidth() - nickname.getPaddingRight()  - xWidth) {
                	// clear() fires the text watcher, which resets the normal background and
                	// removes the icon; the invalid background set next is therefore what remains
                	// on screen.
                	nickname.getText().clear();
                	if (Build.VERSION.SDK_INT >= 16) {
                		nickname.setBackground(getResources().getDrawable((currentTheme==0) ? R.drawable.edit_text_bg_invalid : R.drawable.edit_text_bg_dark_invalid));
                		}
                		else {
                		nickname.setBackgroundDrawable(getResources().getDrawable((currentTheme==0) ? R.drawable.edit_text_bg_invalid : R.drawable.edit_text_bg_dark_invalid));                		
                		}
                }
                // Returning false lets the field handle the touch too, so focus and cursor still
                // work.
                return false;				
			}
		});
  		
  		
  		
  		// Any change restores the normal background and shows the clear icon only when the new
  		// text is not empty.
  		nickname.addTextChangedListener(new TextWatcher() {
  			
  			@SuppressWarnings("deprecation")
			@Override
  			public void onTextChanged(CharSequence s, int start, int before,
  					int count) {
  				
  				if (Build.VERSION.SDK_INT >= 16) {
            		nickname.setBackground(getResources().getDrawable((currentTheme==0) ? R.drawable.edit_text_bg : R.drawable.edit_text_bg_dark));
            		}
            		else {
            		nickname.setBackgroundDrawable(getResources().getDrawable((currentTheme==0) ? R.drawable.edit_text_bg : R.drawable.edit_text_bg_dark));                		
            		}
  				
  				nickname.setCompoundDrawables(null, null, s.toString().equals("") ? null : cancelIcon, null);
  			}
  			
  			@Override
  			public void beforeTextChanged(CharSequence s, int start, int count,
  					int after) {
  			}
  			
  			@Override
  			public void afterTextChanged(Editable s) {
  			}
  		});
  		 
  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
  		// Not cancelable, so back and outside taps do not close it; only the two buttons do.
  		alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.ok,
           	    new DialogInterface.OnClickListener() {
           	      @Override
           	      public void onClick(DialogInterface dialog, int which) {
           	    	String newNickname=((TextView)(layout.findViewById(R.id.updated_nickname))).getText().toString();
           	    // Empty text closes the dialog and keeps the old nickname.
           	    if(!newNickname.equals("")) {
           	      try {
           	    	  if(getBoostService()!=null) {
               	    	  getBoostService().setNickname(newNickname);
               	    	  // nickname_initialized is written only after setNickname returns, so a
               	    	  // RemoteException or an unbound service leaves it false and the next
               	    	  // group action asks for a nickname again.
               	    	  PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this).edit().putBoolean("nickname_initialized", true).apply();
               	    	  if(showQuickPair) {
               	    		  startQuickPair();
							}
               	    	  else if(showGroup) {
								startActivity(new Intent(BrowserActivity.this, ManageGroupActivity.class));
							}
               	    	  else {
               	    		  showToast(BrowserActivity.this.getString(R.string.nick_name_updated));
               	    	  }
               	      }
					} catch (RemoteException e) {
						AppLogger.error(BrowserActivity.class, "Error updating nickname");
					}
           	    }
           	    else
           	    	dialog.cancel();
           	      }
           	    })
           	    .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
           	      public void onClick(DialogInterface dialog, int which) {
           	    	  dialog.cancel();
           	      }
           	    });
  		
  		AlertDialog alertDialog = alertDialogBuilder.create();		
	    alertDialog.setView(layout, 0, 0, 0, 0);
	    // Keeps the soft keyboard open while the dialog is shown.
	    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    
	    alertDialog.show();
	}
	
	private static boolean isSupportedUrl(String uri) {
		if(uri==null) {
			AppLogger.error(BrowserActivity.class, "Provided uri is null. Not supported");
			return false;
		}
		
		String host=Uri.parse(uri).getHost();
		
		
		if(host==null) {
			AppLogger.error(BrowserActivity.class, "Provided host is null. Not supported");
			return false;
		}
		
		if(!new HashSet<String>(Arrays.asList(supportedHosts)).contains(host)) {
			AppLogger.error(BrowserActivity.class, "Host is not in our supported list.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Uses notification id 1, shared with showConnectedNotification, so the two states replace
	 * each other.
	 */
	public static void showConnectingNotification(Context cx) {
		Intent i=new Intent(cx, BrowserActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pi=PendingIntent.getActivity(cx, 0, i, 0);
		Notification n=new Notification.Builder(cx)
		.setContentTitle(cx.getText(R.string.app_name))
		.setContentText(cx.getText(R.string.notification_connecting))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setContentIntent(pi)				
		.build();

		NotificationManager mNotificationManager =
				(NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(1,n);
	}
	
	/**
	 * Starts notification id 3 with a bar at 0 of 100; showDownloadProgress later updates the same
	 * id.
	 */
	public static void showStartedNotification(Context cx) {		
		PendingIntent pi=PendingIntent.getActivity(cx, 0, new Intent(cx, MyVideosActivity.class), 0);
		Notification n=new Notification.Builder(cx)
		.setContentTitle(cx.getText(R.string.videobee_download))
		.setContentText(cx.getText(R.string.videobee_download_started))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setProgress(100, 0, false)
		.setContentIntent(pi)				
		.build();

		NotificationManager mNotificationManager =
				(NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(3,n);
	}
	
	/**
	 * Replaces notification id 3 with an auto-cancelling message without a bar (max 0), then
	 * removes it after 3000 ms on the background looper whether or not it was tapped.
	 */
	public static void showCompleteNotification(Context cx) {		
		PendingIntent pi=PendingIntent.getActivity(cx, 0, new Intent(cx, MyVideosActivity.class), 0);
		Notification n=new Notification.Builder(cx)
		.setContentTitle(cx.getText(R.string.videobee_download))
		.setContentText(cx.getText(R.string.videobee_download_complete))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setProgress(0, 0, false)
		.setAutoCancel(true)
		.setContentIntent(pi)				
		.build();

		final NotificationManager  mNotificationManager =
				(NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(3,n);
		
		new Handler(BackgroundThread.getInstance().getLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mNotificationManager.cancel(3);				
			}
		}, 3000);
		
	}
	

	public static CustomWebView getWebView() {
		return webView;
	}
	
	/**
	 * Removes notification id 3, the id shared by the started, progress and complete download
	 * notifications.
	 */
	public static void cancelNotification(Context cx) {
		NotificationManager mNotificationManager =
			(NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(3);
		
	}

	public static CustomWebView getVideoWebView() {
		return webViewTop;
	}

	public static int getCurrentTheme() {
		return currentTheme;
	}
	
	public static boolean isRotationLeft() {
		return rotateLeft;
	}
	
	/**
	 * Reads the atomic flag, so the value is the latest set by the toggle, the dialog or onCreate.
	 */
	public static boolean isYoutubeHd() {
		return youtubeHd.get();
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// Dispatches on the view id in one chain; an id that matches no branch does nothing.
		// Bookmarks, group actions, title shortcuts and menu rows each take their own branch.
		if(v.getId()==R.id.bookmark_youtube) {
			openBookmark("YouTube", "http://m.youtube.com/");
		}
		else if(v.getId()==R.id.bookmark_nct) {
			openBookmark("NCT", "http://www.nhaccuatui.com/video.html");
		}
		else if(v.getId()==R.id.bookmark_zing) {
			openBookmark("Zing MP3", "http://m.mp3.zing.vn/the-loai-video.html");
		}
		else if(v.getId()==R.id.bookmark_yahoo) {
			openBookmark("Yahoo", "http://screen.yahoo.com/");
		}
		else if(v.getId()==R.id.bookmark_vimeo) {
			openBookmark("Vimeo", "http://vimeo.com/m/");
		}
		else if(v.getId()==R.id.bookmark_metacafe) {
			openBookmark("Metacafe", "http://www.metacafe.com/viral/");
		}
		else if(v.getId()==R.id.bookmark_dailymotion) {
			openBookmark("Dailymotion", "http://touch.dailymotion.com/us");
		}
		else if(v.getId()==R.id.bookmark_ustream) {
			openBookmark("Ustream", "http://m.ustream.tv/explore");
		}
		else if(v.getId()==R.id.button_advertise || v.getId()==R.id.landing_button_advertise || v.getId()==R.id.landing_button_create) {
			BluetoothAdapter defaultAdapter=BluetoothAdapter.getDefaultAdapter();
			if(defaultAdapter==null) {
				showToast(getString(R.string.bluetooth_not_present));
			}
			else {
				showEventToast(getString(R.string.preparing_bluetooth), Toast.LENGTH_SHORT);	
				new Handler(BackgroundThread.getInstance().getLooper()).post(new Runnable() {

					@Override
					public void run() {
						BluetoothAdapter defaultAdapter=BluetoothAdapter.getDefaultAdapter();
						// isEnabled short-circuits, so enable() is requested only when the adapter
						// is off; a false return from enable skips the wait.
						boolean result=defaultAdapter.isEnabled() || defaultAdapter.enable();
						if(result) {
							int counter=0;
							// An interrupt is swallowed without advancing the counter, so the loop
							// keeps waiting.
							while(!defaultAdapter.isEnabled() && counter<30) {
								try {
									Thread.sleep(100);
									counter++;
								} catch (InterruptedException e) {
								}
							}
						}
						// The final state is read after the loop, so a slow adapter that came up
						// in time still counts as enabled.
						final boolean enabled=defaultAdapter.isEnabled();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(enabled) {
									startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), 1);
								}
								else {
									updateButtons();
									showToast(getString(R.string.bluetooth_failed_starting_up));
								}
							}
						});
					}
				});
			}

		}
		else if(v.getId()==R.id.button_disband || v.getId()==R.id.landing_button_disband) {
			AppLogger.error(BrowserActivity.class, "Master disband() called");
			new DisbandTask(this).execute();  			
		}
		else if(v.getId()==R.id.button_leave || v.getId()==R.id.landing_button_leave) {
			// A quick connection is closed on a plain thread. A regular group is left through
			// LeaveTask.
			try {
				// A quick connection is closed on a new thread because quickDisconnect is a remote
				// call; any exception from the service checks is logged and nothing else happens.
				if(getBoostService()!=null) {
					if(getBoostService().isQuickConnected()) {
						new Thread() {
							public void run() {
								try {
									getBoostService().quickDisconnect();								
								} catch (RemoteException e) {
									AppLogger.error(BrowserActivity.class, "Error disconnecting online during quick connect");
								}			
							}
						}.start();
					}
					else {
						new LeaveTask(this).execute();
					}
				}
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		}
		else if(v.getId()==R.id.button_join || v.getId()==R.id.landing_button_join) {
			// A device that is already master or slave ignores the join; a failing service check
			// is logged and the flow goes on to the Bluetooth checks.
			if(getBoostService()!=null) {
				try {
					if(getBoostService().isMaster()) {
						return;
					}
					if(getBoostService().isSlave()) {
						return;
					}
				} catch (Exception e) {
					AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
				}
			}

			BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
			if(bAdapter==null) {
				showEventToast(getString(R.string.bluetooth_not_present),Toast.LENGTH_SHORT);
				return;
			}
			else if (!bAdapter.isEnabled()) {
				// Request code 2; onActivityResult opens the master picker once the user enables
				// Bluetooth.
				Intent i=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i,2);
				return;
			}

			// Request code 4. The picker must return the nickname and address extras that
			// onActivityResult passes to JoinTask.
			startActivityForResult(new Intent(BrowserActivity.this, ConnectToMasterActivity.class), 4);
		}
		else if(v.getId()==R.id.button_settings_feedback) {
			Analytics.logEvent("Tap_Feedback");
			Intent i = new Intent(BrowserActivity.this, FeedbackActivity.class);
			// Passes the page currently shown in the browser, which is null before any page has
			// loaded.
			i.putExtra("com.shoelacewireless.videobee.util.ReportBugActivity.URL_EXTRA", BrowserActivity.webView.getUrl());
			startActivity(i);
		}
		else if(v.getId()==R.id.button_quick_navigate) {
			Analytics.logEvent("Tap_Quick_Navigate");
			EditText quickNavigate = (EditText)findViewById(R.id.text_quick_navigate);
			String uri = quickNavigate.getText().toString();
			// Same scheme prefixing and host check as the Enter key handler in onCreate.
			if(!uri.contains("http://") && !uri.contains("https://")){
				uri="http://"+uri;
			}
			if(!isSupportedUrl(uri)) {
				Utils.showToast(BrowserActivity.this, getString(R.string.site_not_supported), Toast.LENGTH_SHORT, Gravity.CENTER);
			}
			else {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);				
				imm.hideSoftInputFromWindow(quickNavigate.getWindowToken(), 0);
				getSlidingMenu().toggle();
				showBrowser();
				webView.loadUrl(uri);
				webView.requestFocus(View.FOCUS_DOWN);
			}
		}
		else if(v.getId()==R.id.button_delete_url) {
			EditText quickNavigate = (EditText)findViewById(R.id.text_quick_navigate);
			quickNavigate.setText("");
		}
		else if(v.getId()==R.id.landing_button_menu) {
			Analytics.logEvent("Tap_Settings");
			getSlidingMenu().toggle();
		}
		else if(v.getId()==R.id.title_home_btn) {
			Analytics.logEvent("Tap_Shortcut_Home");
			showLanding();
		}
		else if(v.getId()==R.id.title_reload_btn) {
			Analytics.logEvent("Tap_Shortcut_Reload");
			CustomWebView webView=BrowserActivity.webView;
			// A mobile video URL, when the view has one, is loaded instead of a plain reload of
			// the current page.
			String mobileUrl=webView.getMobileVideoUrl();
			if(mobileUrl!=null)
				webView.loadUrl(mobileUrl);
			else
				webView.reload();
		}
		else if(v.getId()==R.id.title_download_mode_btn) {
			Analytics.logEvent("Tap_Shortcut_Select_Networks");
			startActivity(new Intent(BrowserActivity.this, SelectNetworkActivity.class));
 		}
		else if(v.getId()==R.id.title_group_mode_btn) {
			Analytics.logEvent("Tap_Shortcut_Manage_Group");
			// Without a stored nickname the nickname dialog comes first, with showGroup true so it
			// continues to ManageGroupActivity.
			boolean nicknameInitialized=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nickname_initialized", false);
			if(!nicknameInitialized) {
				showNicknameDialog(false,true);							
			}
			else {
				startActivity(new Intent(BrowserActivity.this, ManageGroupActivity.class));
			}
		}
		else if(v.getId()==R.id.landing_button_select_streaming_mode) {
			Analytics.logEvent("Tap_Select_Networks");
			startActivity(new Intent(BrowserActivity.this, SelectNetworkActivity.class));
 		}
		else if(v.getId()==R.id.landing_button_quick_connect) {
			Analytics.logEvent("Tap_Quick_Pair");
			// Same gate as the group shortcut, with showQuickPair true so it continues to
			// startQuickPair.
			boolean nicknameInitialized=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nickname_initialized", false);
			if(!nicknameInitialized) {
				showNicknameDialog(true,false);				
			}
			else {
				startQuickPair();	  				    
			}
		}		
		else if(v.getId()==R.id.landing_button_quick_disconnect) {
			Analytics.logEvent("Tap_Disconnect");
			
			LayoutInflater layoutInflater = getLayoutInflater();
			View layout;
			
			if(Build.VERSION.SDK_INT<14) {
				layout = layoutInflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
			}
			else {
				layout = layoutInflater.inflate(R.layout.dialog_confirmation, null);
			}
			
	  		((TextView) layout.findViewById(R.id.dialog_title)).setText(getString(R.string.disconnecting));
	  		((TextView) layout.findViewById(R.id.dialog_info)).setText(getString(R.string.confirm_disconnecting));
	  		
	  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	  		alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.yes,
	           	    new DialogInterface.OnClickListener() {
	           	      @Override
	           	      public void onClick(DialogInterface dialog, int which) {
	           	    // After confirmation, quickDisconnect runs on a new thread to keep the remote
	           	    // call off the UI thread.
	           	    new Thread() {
							public void run() {
								try {
									if(getBoostService()!=null) {
										getBoostService().quickDisconnect();
									}
								} catch (RemoteException e) {
									AppLogger.error(BrowserActivity.class, "Error disconnecting online during quick connect");
								}			
							}
						}.start();			    
	           	      }
	           	    })
	           	    .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
	           	      public void onClick(DialogInterface dialog, int which) {
	           	    	  dialog.cancel();
	           	      }
	           	    });
	  		
	  		AlertDialog alertDialog = alertDialogBuilder.create();		
		    alertDialog.setView(layout, 0, 0, 0, 0);
		    alertDialog.show();
		}
		else if(v.getId()==R.id.button_settings_update_nickname) {
			Analytics.logEvent("Tap_Update_Nickname");			
			showNicknameDialog(false, false);
		}	
		else if(v.getId()==R.id.button_settings_manage_group) {
			Analytics.logEvent("Tap_Manage_Group");
			boolean nicknameInitialized=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nickname_initialized", false);
			if(!nicknameInitialized) {
				showNicknameDialog(false, true);							
			}
			else {
				startActivity(new Intent(BrowserActivity.this, ManageGroupActivity.class));
			}
		}	
		else if(v.getId()==R.id.button_settings_clear_cache) {
			Analytics.logEvent("Tap_Clear_Cache");
			// doInBackground does nothing, so the task only shows the toast first; clearCache runs
			// in onPostExecute because WebView must be used from the UI thread.
			new ToastingTask(BrowserActivity.this, getString(R.string.clearing_cache), Gravity.CENTER) {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					webView.clearCache(true);
				}
			}.execute();
		}
		else if(v.getId()==R.id.button_settings_switch_theme) {
			// Theme switch: the new index is stored, the activity finishes and a fresh instance
			// starts 100 ms later and reads the stored theme in onCreate.
			SharedPreferences.Editor ed=PreferenceManager.getDefaultSharedPreferences(this).edit();
			if(currentTheme==0) {
				currentTheme=1;
				ed.putInt("current_theme", 1);
			}
			else {
				currentTheme=0;
				ed.putInt("current_theme", 0);
			}
			ed.apply();
		
			Map<String, String> params = new HashMap<String, String>();
			if(currentTheme==0) {
				params.put("Chosen_Theme", "light");
			}
			else {
				params.put("Chosen_Theme", "dark");
			}
			Analytics.logEventWithParams("Tap_Switch_Theme", params);
			
			// finishing=false makes onDestroy keep the services running across the restart.
			finishing=false;

			finish();
			
			AppLogger.error(BrowserActivity.class, "Finished current browser");
			
			// Posted to the main looper so the restart runs after this instance has begun
			// finishing.
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {	
					Intent i=new Intent(BrowserActivity.this, BrowserActivity.class);
					startActivity(i);				
										
					AppLogger.error(BrowserActivity.class, "Restarting in another theme for the current instance");
				}
			}, 100);			
		}
		else if(v.getId()==R.id.button_settings_clear_statistics) {
			clearStatistics();
		}
		else if(v.getId()==R.id.button_settings_quick_guide) {
			Analytics.logEvent("Tap_Quick_Guide");
			// Clearing "done_quick_guide" makes the welcome flow show the guide again.
			SharedPreferences.Editor ed=PreferenceManager.getDefaultSharedPreferences(this).edit();
			ed.putBoolean("done_quick_guide", false);
			ed.apply();
			// A dark theme is switched back to light before the guide starts; the second apply
			// commits that change.
			if(currentTheme==1) {
				ed.putInt("current_theme", 0);
				currentTheme=0;
				ed.apply();				
			}
			finish();
			Intent i=new Intent(BrowserActivity.this, WelcomeActivity.class);
			startActivity(i);		
		}
		else if(v.getId()==R.id.button_settings_report_statistics) {
			Analytics.logEvent("Tap_Report_Stats");
			final CheckBox reportingEnabled=((CheckBox)findViewById(R.id.report_statistics_checkbox));
			// Turning reporting off needs confirmation; turning it on toggles at once.
			if(reportingEnabled.isChecked()) {
				LayoutInflater layoutInflater = getLayoutInflater();
				View layout;
				
				if(Build.VERSION.SDK_INT<14) {
					layout = layoutInflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
				}
				else {
					layout = layoutInflater.inflate(R.layout.dialog_confirmation, null);
				}
				
		  		((TextView) layout.findViewById(R.id.dialog_title)).setText(getString(R.string.disabling_statistics));
		  		((TextView) layout.findViewById(R.id.dialog_info)).setText(getString(R.string.confirm_disabling_statistics));
		  		
		  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		  		alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.yes,
		           	    new DialogInterface.OnClickListener() {
		           	      @Override
		           	      public void onClick(DialogInterface dialog, int which) {
		           	    			toggleReporting(reportingEnabled);		        	       	       	
		           	      }
		           	    })
		           	    .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
		           	      public void onClick(DialogInterface dialog, int which) {
		           	    	  dialog.cancel();
		           	      }
		           	    });
		  		
		  		AlertDialog alertDialog = alertDialogBuilder.create();		
			    alertDialog.setView(layout, 0, 0, 0, 0);
			    alertDialog.show();
			}
			else {
				toggleReporting(reportingEnabled);				
			}
					
		}
		else if(v.getId()==R.id.button_settings_about_videobee) {
			Analytics.logEvent("Tap_About");
			startActivity(new Intent(BrowserActivity.this, AboutVideoBeeActivity.class));
		}
		else if(v.getId()==R.id.landing_button_exit) {
			Analytics.logEvent("Tap_Exit");
			showExitDialog();
		}
		else if(v.getId()==R.id.notification_banner) {
               // Opens the banner's redirection URL with whatever app handles ACTION_VIEW for it.
               Intent i = new Intent();
               i.setData(Uri.parse(getString(R.string.notification_redirection_url)));
               i.setAction(Intent.ACTION_VIEW);
               startActivity(i); 
			}
		else if(v.getId()==R.id.landing_button_my_videos || v.getId() == R.id.title_my_videos_btn) {
			Analytics.logEvent("Tap_My_Videos");
			startActivity(new Intent(BrowserActivity.this, MyVideosActivity.class));
		}
		else if(v.getId() == R.id.button_statistics) {
			// Asks for confirmation, then clears statistics through clearStatistics.
			Analytics.logEvent("Tap_Clear_Statistics");
			LayoutInflater layoutInflater = getLayoutInflater();
			View layout;
			
			if(Build.VERSION.SDK_INT<14) {
				layout = layoutInflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
			}
			else {
				layout = layoutInflater.inflate(R.layout.dialog_confirmation, null);
			}
			
	  		((TextView) layout.findViewById(R.id.dialog_title)).setText(getString(R.string.statistics_title));
	  		((TextView) layout.findViewById(R.id.dialog_info)).setText(getString(R.string.confirm_clearing_statistics));
	  		
	  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	  		alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.ok,
	           	    new DialogInterface.OnClickListener() {
	           	      @Override
	           	      public void onClick(DialogInterface dialog, int which) {
	           	    	clearStatistics();
	           	      }
	           	    })
	           	    .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
	           	      public void onClick(DialogInterface dialog, int which) {
	           	    	  dialog.cancel();
	           	      }
	           	    });
	  		
	  		AlertDialog alertDialog = alertDialogBuilder.create();		
		    alertDialog.setView(layout, 0, 0, 0, 0);
		    alertDialog.show();
		}
		else if(v.getId() == R.id.button_settings_rotate) {
			// Flips rotateLeft, stores it, then updates the row label, description and icon and
			// shows a toast naming the new direction.
			SharedPreferences.Editor ed=PreferenceManager.getDefaultSharedPreferences(this).edit();
			if(rotateLeft) {
				rotateLeft=false;
				ed.putBoolean("shoelacewireless.videobee.ui.BrowserActivty.ROTATION_LEFT_PREF", false);
			}
			else {
				rotateLeft=true;
				ed.putBoolean("shoelacewireless.videobee.ui.BrowserActivty.ROTATION_LEFT_PREF", true);
			}
			ed.apply();
			
			if(rotateLeft) {
				((TextView)findViewById(R.id.button_settings_rotate_text)).setText(R.string.settings_rotate_left);
				((TextView)findViewById(R.id.button_settings_rotate_subtext)).setText(R.string.settings_rotate_left_description);
				((ImageView)findViewById(R.id.button_settings_rotate_img)).setImageResource(R.drawable.ic_rotate_left_active);
				
				Utils.showToast(BrowserActivity.this, getString(R.string.settings_rotate_left_active), Toast.LENGTH_SHORT, Gravity.CENTER);				
			}
			else {
				((TextView)findViewById(R.id.button_settings_rotate_text)).setText(R.string.settings_rotate_right);
				((TextView)findViewById(R.id.button_settings_rotate_subtext)).setText(R.string.settings_rotate_right_description);
				((ImageView)findViewById(R.id.button_settings_rotate_img)).setImageResource(R.drawable.ic_rotate_active);			

				Utils.showToast(BrowserActivity.this, getString(R.string.settings_rotate_right_active), Toast.LENGTH_SHORT, Gravity.CENTER);
			}
			
		}
		else if(v.getId() == R.id.button_settings_youtube_hd) {
			Analytics.logEvent("Tap_Youtube_HD");
			// The checkbox state decides the new value; youtubeHd, the checkbox and the stored
			// preference are then all set to the opposite.
			CheckBox youtubeHdEnabled=((CheckBox)findViewById(R.id.youtube_hd_checkbox));
			if(youtubeHdEnabled.isChecked()) {
				AppLogger.error(BrowserActivity.class, "Set YouTube HD to false");
				youtubeHd.set(false);
				youtubeHdEnabled.setChecked(false);
			}
			else {
				AppLogger.error(BrowserActivity.class, "Set YouTube HD to true");
				youtubeHd.set(true);
				youtubeHdEnabled.setChecked(true);
			}
			SharedPreferences.Editor ed=PreferenceManager.getDefaultSharedPreferences(this).edit();
			ed.putBoolean("shoelacewireless.videobee.ui.BrowserActivty.YOUTUBE_HD_PREF", youtubeHd.get());
			ed.apply();
		}
		else if(v.getId() == R.id.button_settings_unlock_youtube_hd) {
			showYoutubeHdDialog();
		}
		else if(v.getId() == R.id.landing_button_share_videobee) {
			// Share dialog with three rows: a text chooser for the download link, the store page
			// for this package, and the HD unlock dialog.
			LayoutInflater layoutInflater = getLayoutInflater();
			View layout;
			
			if(Build.VERSION.SDK_INT<14) {
				layout = layoutInflater.inflate(R.layout.dialog_help_videobee_no_round_corner, null);
			}
			else {
				layout = layoutInflater.inflate(R.layout.dialog_help_videobee, null);
			}
			
	  		((TextView) layout.findViewById(R.id.dialog_title)).setText(getString(R.string.help_videobee_grow));
	  		TextView info1=((TextView) layout.findViewById(R.id.dialog_info1));
	  		info1.setText(getString(R.string.invite_your_friends));
	  		TextView info2=((TextView) layout.findViewById(R.id.dialog_info2));
	  		info2.setText(getString(R.string.help_review_videobee));
	  		TextView info3=((TextView) layout.findViewById(R.id.dialog_info3));
	  		info3.setText(getString(R.string.like_us_on_facebook));


	  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	  		alertDialogBuilder.setCancelable(true);
	  		AlertDialog alertDialog = alertDialogBuilder.create();		
		    alertDialog.setView(layout, 0, 0, 0, 0);
		    alertDialog.show();
		    
		    info1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent share=new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, getString(R.string.videobee_download_link));
					startActivity(Intent.createChooser(share, "Share VideoBee"));
				}
			});
		    
		    info2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + getPackageName()));
					startActivity(intent);					
				}
			});
		    
		    info3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showYoutubeHdDialog();
				}
			});
		}
		else if(v.getId() == R.id.button_settings_netup) {
			showNetupDialog();
		}
	}
	
	/**
	 * Resets the statistics on the AsyncTask worker thread, then refreshes the labels on the UI
	 * thread through updateStats.
	 */
	final void clearStatistics() {
		new ToastingTask(BrowserActivity.this, getString(R.string.clearing_statistics), Gravity.CENTER) {
			@Override
			protected Void doInBackground(Void... params) {
				CacheStatistics.resetStatistics(getBoostService());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				updateStats();
			}
		}.execute();
	}
	
	// Background task that shows a toast before it starts working
	private abstract class ToastingTask extends AsyncTask<Void, Void, Void> {
		String toastText;
		int gravity;
		Context cx;
		
		public ToastingTask(Context cx, String toastText, int gravity) {
			this.toastText=toastText;
			this.gravity=gravity;
			this.cx=cx;
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the long toast appears
			// before any background work.
			Utils.showToast(cx, toastText, Toast.LENGTH_LONG, gravity);
		}
		
	}
	
	/**
	 * Same adapter bring-up as the advertise branch of onClick: enable if off, poll up to 30 × 100
	 * ms, then start QuickPairTask on the UI thread, or show a failure toast and refresh the
	 * buttons if the adapter stayed off.
	 */
	void startQuickPair() {
		BluetoothAdapter defaultAdapter=BluetoothAdapter.getDefaultAdapter();
		if(defaultAdapter==null) {
			showToast(getString(R.string.bluetooth_not_present));
		}
		else {
			showEventToast(getString(R.string.preparing_bluetooth),Toast.LENGTH_SHORT);
			new Handler(BackgroundThread.getInstance().getLooper()).post(new Runnable() {

				@Override
				public void run() {
					BluetoothAdapter defaultAdapter=BluetoothAdapter.getDefaultAdapter();
					boolean result=defaultAdapter.isEnabled() || defaultAdapter.enable();
					if(result) {
						int counter=0;
						while(!defaultAdapter.isEnabled() && counter<30) {
							try {
								Thread.sleep(100);
								counter++;
							} catch (InterruptedException e) {
							}
						}
					}
					final boolean enabled=defaultAdapter.isEnabled();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(enabled) {
								new QuickPairTask().execute();
							}
							else {
								showToast(getString(R.string.bluetooth_failed_starting_up));
								updateButtons();
							}
						}
					});
				}
			});

		}
	}

	private void openBookmark(String name, String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Bookmark_Title", name);
		Analytics.logEventWithParams("Tap_Boorkmark", params);
		
		if(webView.getUrl()==null) {
			webView.loadUrl(url);
		}
		else {
			Uri bookmarkUrl=Uri.parse(url);
			Uri currentUrl=Uri.parse(webView.getUrl());
			// The bookmark host comes from a literal and is never null; a current URL without a
			// host compares unequal and triggers a reload.
			if(!bookmarkUrl.getHost().equals(currentUrl.getHost())) {
				webView.stopLoading();
				webView.loadUrl(url);
			}
		}
		
		showBrowser();

		webView.requestFocus(View.FOCUS_DOWN);
	}
	
	/**
	 * Shows mobile data used and bandwidth saved from the service; no service, no statistics or
	 * any exception leaves both labels at n/a.
	 */
	final void updateStats() {
		try {
			if(getBoostService()!=null && getBoostService().hasStatistics()) {
				mobileDataUsed.setText(Utils.formatSizeShort(getBoostService().getMobileDataUsed()));
				// A negative saving is shown as zero.
				bandwidthSaved.setText(Utils.formatSizeShort(Math.max(getBoostService().getBandwidthSaved(), 0L)));
				return;
			}
		} catch (Exception e) {
			AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
		}

		mobileDataUsed.setText(R.string.n_a);
		bandwidthSaved.setText(R.string.n_a);
	}

	/**
	 * Group mode means master with at least one connected device, or slave; a master with no
	 * connections counts as solo. A remote error leaves group false.
	 */
	private void updateGroupMode() {
		boolean group=false;
		try {
			if(getBoostService()!=null) {
				if((getBoostService().isMaster() && getBoostService().getConnectedCount()>0) 
						|| getBoostService().isSlave()) {
					group=true;
				}
			}
		} catch (RemoteException e1) {
			AppLogger.error(getClass(), "Error communicating with MicroCast service.");
		}

		synchronized(groupLock) {			
			if(group) {
				((TextView)findViewById(R.id.title_group_mode_btn_text)).setText(getString(R.string.group_download));
				((ImageView)findViewById(R.id.title_group_mode_btn_img)).setImageResource(R.drawable.group_button);
			}
			else {
				((TextView)findViewById(R.id.title_group_mode_btn_text)).setText(getString(R.string.solo_download));
				((ImageView)findViewById(R.id.title_group_mode_btn_img)).setImageResource(R.drawable.solo_button);
			}
		}

	}

	/**
	 * Resolves the stored download mode against the current network and applies it. Unset flags
	 * default so that exactly one of wifi and cellular is true for the current link. The first
	 * true flag wins in the order cellular, wifi, dual, smart dual, none; the first four fall back
	 * to cellular without Wi-Fi, and with Wi-Fi cellular becomes wifi. Example: cellular stored
	 * true and Wi-Fi connected applies the wifi mode.
	 */
	final void updateDownloadMode() {
		boolean wifi = NetworkUtils.isWifiConnected(this);
		
		synchronized(prefsLock) {		
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			boolean wifiPref = settings.getBoolean("pref_download_wifi", wifi);
			boolean cellPref = settings.getBoolean("pref_download_cellular", !wifi);
			boolean dualPref = settings.getBoolean("pref_download_dual", false);
			boolean smartdualPref =  settings.getBoolean("pref_smart_download_dual", false);
			boolean nonePref = settings.getBoolean("pref_download_none", false);

			if (cellPref) {
				if (wifi)
					applyDownloadMode("pref_download_wifi");
				else
					applyDownloadMode("pref_download_cellular");
			} else if (wifiPref) {
				if (!wifi)
					applyDownloadMode("pref_download_cellular");
				else
					applyDownloadMode("pref_download_wifi");
			} else if (dualPref) {
				if (!wifi)
					applyDownloadMode("pref_download_cellular");
				else
					applyDownloadMode("pref_download_dual");
			} else if (smartdualPref) {
				if (!wifi)
					applyDownloadMode("pref_download_cellular");
				else
					applyDownloadMode("pref_smart_download_dual");
			} else if (nonePref) {
				applyDownloadMode("pref_download_none");
			}
		}
	}

	/**
	 * Writes exactly one mode flag as true, sets the title label and icon, and passes a boost
	 * level to the service: none 0, wifi 1, cellular 2, dual 3, smart dual 4. An unknown mode
	 * string changes nothing.
	 */
	private void applyDownloadMode(String mode) {
		synchronized(prefsLock) {		
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (mode.equals("pref_download_cellular")) {
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("pref_download_wifi", false);
				ed.putBoolean("pref_download_cellular", true);
				ed.putBoolean("pref_download_dual", false);
				ed.putBoolean("pref_smart_download_dual", false);
				ed.putBoolean("pref_download_none", false);
				ed.apply();
				((TextView)findViewById(R.id.title_download_mode_btn_text)).setText(getString(R.string.cell_download));
				((ImageView)findViewById(R.id.title_download_mode_btn_img)).setImageResource(R.drawable.cellular_button);
				try {
					if(getBoostService()!=null) {
						getBoostService().setBoostLevel(2);
					}
				} catch (RemoteException e1) {
					AppLogger.error(getClass(), "Error communicating with MicroCast service.");
				}
			} else if (mode.equals("pref_download_wifi")) {
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("pref_download_wifi", true);
				ed.putBoolean("pref_download_cellular", false);
				ed.putBoolean("pref_download_dual", false);
				ed.putBoolean("pref_smart_download_dual", false);
				ed.putBoolean("pref_download_none", false);
				ed.apply();
				((TextView)findViewById(R.id.title_download_mode_btn_text)).setText(getString(R.string.wifi_download));
				((ImageView)findViewById(R.id.title_download_mode_btn_img)).setImageResource(R.drawable.wifi_button);
				try {
					if(getBoostService()!=null) {
						getBoostService().setBoostLevel(1);
					}
				} catch (RemoteException e1) {
					AppLogger.error(getClass(), "Error communicating with MicroCast service.");
				}
			} else if (mode.equals("pref_download_dual")) {
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("pref_download_wifi", false);
				ed.putBoolean("pref_download_cellular", false);
				ed.putBoolean("pref_download_dual", true);
				ed.putBoolean("pref_smart_download_dual", false);
				ed.putBoolean("pref_download_none", false);
				ed.apply();
				((TextView)findViewById(R.id.title_download_mode_btn_text)).setText(getString(R.string.dual_download));
				((ImageView)findViewById(R.id.title_download_mode_btn_img)).setImageResource(R.drawable.dual_button);
				try {
					if(getBoostService()!=null) {
						getBoostService().setBoostLevel(3);
					}
				} catch (RemoteException e1) {
					AppLogger.error(getClass(), "Error communicating with MicroCast service.");
				}
			} else if (mode.equals("pref_smart_download_dual")) {
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("pref_download_wifi", false);
				ed.putBoolean("pref_download_cellular", false);
				ed.putBoolean("pref_download_dual", false);
				ed.putBoolean("pref_smart_download_dual", true);
				ed.putBoolean("pref_download_none", false);
				ed.apply();
				((TextView)findViewById(R.id.title_download_mode_btn_text)).setText(getString(R.string.smart_dual_download));
				((ImageView)findViewById(R.id.title_download_mode_btn_img)).setImageResource(R.drawable.smart_dual_button);
				try {
					if(getBoostService()!=null) {
						getBoostService().setBoostLevel(4);
					}
				} catch (RemoteException e1) {
					AppLogger.error(getClass(), "Error communicating with MicroCast service.");
				}
			} else if (mode.equals("pref_download_none")) {
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("pref_download_wifi", false);
				ed.putBoolean("pref_download_cellular", false);
				ed.putBoolean("pref_download_dual", false);
				ed.putBoolean("pref_smart_download_dual", false);
				ed.putBoolean("pref_download_none", true);
				ed.apply();	
				((TextView)findViewById(R.id.title_download_mode_btn_text)).setText(getString(R.string.none_download));
				((ImageView)findViewById(R.id.title_download_mode_btn_img)).setImageResource(R.drawable.none_button);
				try {
					if(getBoostService()!=null) {
						getBoostService().setBoostLevel(0);
					}
				} catch (RemoteException e1) {
					AppLogger.error(getClass(), "Error communicating with MicroCast service.");
				}
			}
		}
	}

	@Override
	protected final void showBoostingToast() {
		// The boosting toast is shown only while the browser or the sliding menu is on screen.
		if(webView.getVisibility()==View.VISIBLE || getSlidingMenu().isMenuShowing())
			super.showBoostingToast();
	}

	@Override
	protected final void notifyConnectionChanged(String role, int numberOfConnectedUsers) {
		// Title and buttons are refreshed before the base class handles the change.
		updateGroupMode();
		updateButtons();
		super.notifyConnectionChanged(role, numberOfConnectedUsers);
	}

	
	@SuppressLint("DefaultLocale")
	public final void updateButtons() {
		try {

			if(getBoostService()==null) {
				String str = getString(R.string.my_group);
				myGroupText.setText(str.toUpperCase());
				((TextView)findViewById(R.id.button_advertise_text)).setText(getString(R.string.create_advertise));
				findViewById(R.id.button_advertise).setVisibility(View.VISIBLE);
				findViewById(R.id.button_join).setVisibility(View.VISIBLE);
				findViewById(R.id.button_leave).setVisibility(View.GONE);
				findViewById(R.id.button_disband).setVisibility(View.GONE);
				findViewById(R.id.download_status_bar).setVisibility(View.GONE);
				
				findViewById(R.id.landing_button_create).setVisibility(View.VISIBLE);
				findViewById(R.id.landing_button_join).setVisibility(View.VISIBLE);
				
				findViewById(R.id.landing_button_advertise).setVisibility(View.GONE);				
				findViewById(R.id.landing_button_leave).setVisibility(View.GONE);
				findViewById(R.id.landing_button_disband).setVisibility(View.GONE);
				
				findViewById(R.id.button_advertise).setEnabled(false);
				findViewById(R.id.button_join).setEnabled(false);
				findViewById(R.id.button_advertise_text).setEnabled(false);
				findViewById(R.id.button_join_text).setEnabled(false);
				
				findViewById(R.id.landing_button_create).setEnabled(false);
				findViewById(R.id.landing_button_join).setEnabled(false);
				findViewById(R.id.landing_button_quick_connect).setEnabled(false);
				findViewById(R.id.landing_button_quick_disconnect).setEnabled(false);

				((TextView)findViewById(R.id.download_status_bar)).setVisibility(View.GONE);
				boostingStats.setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.button_advertise).setEnabled(true);
				findViewById(R.id.button_join).setEnabled(true);
				findViewById(R.id.button_advertise_text).setEnabled(true);
				findViewById(R.id.button_join_text).setEnabled(true);
				
				findViewById(R.id.landing_button_create).setEnabled(true);
				findViewById(R.id.landing_button_join).setEnabled(true);
				findViewById(R.id.landing_button_quick_connect).setEnabled(true);
				findViewById(R.id.landing_button_quick_disconnect).setEnabled(true);
				
				if(getBoostService().isMaster()) {
					// The count includes this device: 2 connected devices give "3 members", none
					// gives "1 member".
					int numConnectedNodes=getBoostService().getConnectedCount()+1;
					String nodes;
					if(numConnectedNodes==1)
						nodes=numConnectedNodes + " " + getString(R.string.member);
					else
						nodes=numConnectedNodes + " " + getString(R.string.members);

					BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

					String nick=getBoostService().getNickname();
					if(nick==null)
						nick=getString(R.string.bluetooth_device_without_name);
					String nickAndMembers=nick+" (" + nodes+")";
					String str = getString(R.string.my_group);
					myGroupText.setText(str + " - "+nickAndMembers.toUpperCase());
					((TextView)findViewById(R.id.button_advertise_text)).setText(getString(R.string.advertise));	 
					// While the adapter is discoverable the advertise buttons are hidden, since
					// advertising is already running.
					if(bAdapter!=null && BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE==bAdapter.getScanMode())
						findViewById(R.id.button_advertise).setVisibility(View.GONE);
					else
						findViewById(R.id.button_advertise).setVisibility(View.VISIBLE);
					
					findViewById(R.id.button_disband).setVisibility(View.VISIBLE);				
					findViewById(R.id.button_join).setVisibility(View.GONE);
					findViewById(R.id.button_leave).setVisibility(View.GONE);

					if(bAdapter!=null && BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE==bAdapter.getScanMode()) {
						findViewById(R.id.landing_button_create).setVisibility(View.GONE);	
						findViewById(R.id.landing_button_advertise).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.landing_button_advertise).setVisibility(View.VISIBLE);
						findViewById(R.id.landing_button_create).setVisibility(View.GONE);
					}
					
					findViewById(R.id.landing_button_disband).setVisibility(View.VISIBLE);				
					findViewById(R.id.landing_button_join).setVisibility(View.GONE);
					findViewById(R.id.landing_button_leave).setVisibility(View.GONE);
					findViewById(R.id.landing_button_quick_connect).setVisibility(View.GONE);
					findViewById(R.id.landing_button_quick_disconnect).setVisibility(View.VISIBLE);

					// Exactly one connection names that device in the status bar; none hides the
					// bar and offers quick connect again; two or more leave the bar as it was.
					if(getBoostService().getConnectedCount()==1) {
						String connected = String.format(getString(R.string.toast_connected_to), getBoostService().getConnectedNodeName());
						((TextView)findViewById(R.id.download_status_bar)).setVisibility(View.VISIBLE);					
						((TextView)findViewById(R.id.download_status_bar)).setText(connected);
						((TextView)findViewById(R.id.download_status_bar)).setCompoundDrawables(null, null, groupStatusIcon, null);					
					}
					
					else if(getBoostService().getConnectedCount()==0) {
						((TextView)findViewById(R.id.download_status_bar)).setVisibility(View.GONE);						
						findViewById(R.id.landing_button_quick_connect).setVisibility(View.VISIBLE);
						findViewById(R.id.landing_button_quick_disconnect).setVisibility(View.GONE);
					}

					// A boosting title replaces the status text and hides the bookmarks to make
					// room for the stats view.
					if(getBoostService().getBoostingTitle()!=null) {
						boostingStats.setVisibility(View.VISIBLE);
						String statusText = String.format(getString(R.string.boosting),
								getBoostService().getBoostingTitle());

						((TextView)findViewById(R.id.download_status_bar)).setText(statusText);
						bookmarksView.setVisibility(View.GONE);
					}
					else {
						boostingStats.setVisibility(View.GONE);
						bookmarksView.setVisibility(View.VISIBLE);
						findViewById(R.id.download_status_bar).setClickable(false);
					}
				}
				else if (getBoostService().isSlave() || getBoostService().isQuickConnected()) {
					myGroupText.setText(R.string.my_group_joined);
					findViewById(R.id.button_advertise).setVisibility(View.GONE);
					
					findViewById(R.id.button_disband).setVisibility(View.GONE);
					findViewById(R.id.button_leave).setVisibility(View.VISIBLE);				
					findViewById(R.id.button_join).setVisibility(View.GONE);
					
					findViewById(R.id.landing_button_create).setVisibility(View.GONE);	
					findViewById(R.id.landing_button_advertise).setVisibility(View.GONE);
					
					findViewById(R.id.landing_button_disband).setVisibility(View.GONE);				
					findViewById(R.id.landing_button_leave).setVisibility(View.VISIBLE);
					findViewById(R.id.landing_button_join).setVisibility(View.GONE);
					findViewById(R.id.landing_button_quick_connect).setVisibility(View.GONE);
					findViewById(R.id.landing_button_quick_disconnect).setVisibility(View.VISIBLE);

					// A quick connection has no master name to show, so the status text keeps
					// whatever it already held.
					if(!getBoostService().isQuickConnected()) {
						String connected = String.format(getString(R.string.toast_connected_to), getBoostService().getMasterNickname());
						((TextView)findViewById(R.id.download_status_bar)).setText(connected);
						((TextView)findViewById(R.id.download_status_bar)).setCompoundDrawables(null, null, groupStatusIcon, null);
					}
					
					((TextView)findViewById(R.id.download_status_bar)).setVisibility(View.VISIBLE);

					if(getBoostService().getBoostingTitle()!=null) {
						boostingStats.setVisibility(View.VISIBLE);
						String statusText = String.format(getString(R.string.boosting),
								getBoostService().getBoostingTitle());

						((TextView)findViewById(R.id.download_status_bar)).setText(statusText);
						bookmarksView.setVisibility(View.GONE);
					}
					else {
						bookmarksView.setVisibility(View.VISIBLE);
						boostingStats.setVisibility(View.GONE);
						findViewById(R.id.download_status_bar).setClickable(false);
					}
				}				
				else {
					((TextView)findViewById(R.id.download_status_bar)).setVisibility(View.GONE);					
									
					String groupTitle=getBoostService().getNickname();
					if(groupTitle==null)
						groupTitle=getString(R.string.bluetooth_device_without_name);
					String str = getString(R.string.my_group);
					groupTitle=str + " - "+groupTitle;				
					myGroupText.setText(groupTitle.toUpperCase());
					((TextView)findViewById(R.id.button_advertise_text)).setText(getString(R.string.create_advertise));
					findViewById(R.id.button_advertise).setVisibility(View.VISIBLE);
					
					findViewById(R.id.button_disband).setVisibility(View.GONE);
					findViewById(R.id.button_leave).setVisibility(View.GONE);
					findViewById(R.id.button_join).setVisibility(View.VISIBLE);				
					
					findViewById(R.id.landing_button_create).setVisibility(View.VISIBLE);
					findViewById(R.id.landing_button_join).setVisibility(View.VISIBLE);
					findViewById(R.id.landing_button_advertise).setVisibility(View.GONE);
					
					findViewById(R.id.landing_button_disband).setVisibility(View.GONE);				
					findViewById(R.id.landing_button_leave).setVisibility(View.GONE);
					findViewById(R.id.landing_button_quick_connect).setVisibility(View.VISIBLE);
					findViewById(R.id.landing_button_quick_disconnect).setVisibility(View.GONE);
					
					boostingStats.setVisibility(View.GONE);				
					bookmarksView.setVisibility(View.VISIBLE);

					// A quick connection still in progress overrides the idle layout with the
					// connecting text and the disconnect button.
					if(getBoostService()!=null) {
						if(getBoostService().isQuickConnecting()) {
							String connecting = getString(R.string.quick_connecting);
							((TextView)findViewById(R.id.download_status_bar)).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.download_status_bar)).setText(connecting);
							((TextView)findViewById(R.id.download_status_bar)).setCompoundDrawables(null, null, null, null);
							findViewById(R.id.landing_button_quick_connect).setVisibility(View.GONE);
							findViewById(R.id.landing_button_quick_disconnect).setVisibility(View.VISIBLE);
						}
					}
				}

				// The new thread only posts to the main-looper handler, so updateStats itself runs
				// on the UI thread after the current work.
				new Thread(new Runnable() {

					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								updateStats();
							}
						});
					}
				}).start();
			}
		} catch (Exception e) {
			AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
		}
		
		findViewById(R.id.landing_button_select_streaming_mode).setVisibility(View.VISIBLE);
		findViewById(R.id.landing_button_settings).setVisibility(View.VISIBLE);
		
		// Once the liked flag is stored, the HD toggle replaces the unlock row.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shoelacewireless.videobee.ui.BrowserActivity.LIKED_ON_FACEBOOK", false)) {
			findViewById(R.id.button_settings_youtube_hd).setVisibility(View.VISIBLE);
			findViewById(R.id.button_settings_unlock_youtube_hd).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.button_settings_youtube_hd).setVisibility(View.GONE);
			findViewById(R.id.button_settings_unlock_youtube_hd).setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLandingLayout(newConfig);
	}

	@Override
	protected final void onServiceBound() {
		// Once bound, the download mode is pushed to the service first, then group mode, stats and
		// buttons are refreshed, and the stats view gets the service.
		super.onServiceBound();

		updateDownloadMode();
		updateGroupMode();
		updateStats();
		updateButtons();
		boostingStats.setService(getBoostService());
	}

	@Override
	protected final void onServiceUnbound() {
		// With the service gone, updateButtons falls into its disabled layout.
		super.onServiceUnbound();
		updateButtons();
		boostingStats.setService(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 discoverability, 2 Bluetooth enable, 4 master picker; a non-cancelled 3
		// refreshes the buttons and a non-cancelled 5 starts a quick pair when this device is not
		// master.
		if(requestCode==3 && resultCode!=RESULT_CANCELED)				
			updateButtons();
		else if(requestCode==1 && resultCode!=RESULT_CANCELED) {
			try {
				if(getBoostService()!=null) {
					if(!getBoostService().isMaster()) {
						new ResetSessionTask(this).execute();						
					}
				}
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
			}
		}
		else if(requestCode==2 && resultCode==RESULT_OK) {
			// Bluetooth was enabled after a join tap, so the join continues with the master
			// picker.
			startActivityForResult(new Intent(BrowserActivity.this, ConnectToMasterActivity.class), 4);
		}
		else if (requestCode==4 && resultCode==RESULT_OK) {
			// The picker returns the master's nickname and address as extras, which JoinTask uses
			// to connect.
			new JoinTask(this, data.getStringExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.NICKNAME_EXTRA"), data.getStringExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.ADDRESS_EXTRA")).execute();
		}
		else {
			try {
				if(requestCode==5 && resultCode!=RESULT_CANCELED && getBoostService()!=null && !getBoostService().isMaster()) {
					showToast(getString(R.string.click_connect_on_both_devices));						
					new QuickPairTask().execute();
				}
			} catch (Exception e) {
				AppLogger.logException(BrowserActivity.class, "Error while communicating with microcast", e);
				// A failed service check leaves the buttons in sync with whatever state the
				// service is in.
				updateButtons();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Recycles the landing images and icons decoded by this instance before deciding whether
		// to stop the services.
		NotificationBanner.getInstance().detach();
		recycleDrawable(((ImageView)findViewById(R.id.landing_pg_img_left)).getDrawable());
		recycleDrawable(((ImageView)findViewById(R.id.landing_pg_img_right)).getDrawable());
		recycleDrawable(crownIcon);
		recycleDrawable(crownActiveIcon);
		recycleDrawable(groupStatusIcon);
		recycleDrawable(playIcon);
		recycleDrawable(cancelIcon);
		// keepServices is false only when finishing was set by the exit dialog; every other path,
		// a service error included, keeps it true.
		boolean keepServices;
		try {
			RemoteBoostService service=getBoostService();
			if(finishing) {
				keepServices=false;
			}
			else if(service!=null && (service.isMaster() || service.isSlave() || service.isQuickConnected())) {
				keepServices=true;
			}
			else {
				keepServices=true;
			}
		} catch (Exception e) {
			AppLogger.error(getClass(), "Error while communicating with service");
			keepServices=true;
		}
		super.onDestroy();
		AppLogger.error(getClass(), "Browser activity destroyed");
		// Services are only stopped once the user has confirmed exiting
		if(isFinishing() && !keepServices) {
			stopService(new Intent(this, BoostServiceUI.class));
			stopService(new Intent(this, BoostService.class));
			AppLogger.closeLog();
			// All notifications of the app are cleared on a separate thread after the services are
			// stopped.
			new Thread(new Runnable() {

				@Override
				public void run() {
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
				}
			}).start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While full-screen video is visible, keys get the default handling; otherwise doOnKeyDown
		// applies the browser navigation rules.
		return findViewById(R.id.FullScreenNativeVideo).getVisibility() == View.VISIBLE
                ? super.onKeyDown(keyCode, event) : doOnKeyDown(keyCode, event);
	}

	/**
	 * Back is handled in this order: close the open menu, ask to exit from the landing page, step
	 * back in history, or return from the browser to the landing page. Menu opens the main
	 * content.
	 */
	private boolean doOnKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SlidingMenu sm=getSlidingMenu();
			FrameLayout landingPage=((FrameLayout)findViewById(R.id.landing_page));
			if(sm.isMenuShowing()) {
				sm.toggle();
				return true;
			}
			else if(landingPage.getVisibility()==View.VISIBLE) {
				showExitDialog();
				return true;
			}
			else if (webView.canGoBack()) {
	    		
				WebBackForwardList list=webView.copyBackForwardList();
				if(list.getCurrentIndex()>0) {
					String currentUrl=list.getItemAtIndex(list.getCurrentIndex()).getUrl();
					String backUrl=list.getItemAtIndex(list.getCurrentIndex()-1).getUrl();
					String currentUrlHost=(Uri.parse(currentUrl)).getHost();
					String backUrlHost=(Uri.parse(backUrl)).getHost();
					
					// The overlay view is hidden unless the previous URL is a video page matched
					// by the parser package's prefix constant, or a page on its host constant
					// other than the explore URL.
					if(backUrl!=null && !backUrl.contains(DailymotionResolver.wwwVideoPrefix)
							&& (!backUrl.contains(UstreamHandler.ustreamHost) || backUrl.endsWith(UstreamHandler.exploreUrl)))
						webViewTop.setVisibility(View.GONE);
					
					
					if(!TextUtils.equals(backUrlHost, currentUrlHost))
						showLanding();
					else 
						webView.goBack();
				}
	    		
				// Back is consumed even at index 0, where it does nothing.
				return true;
			}
			else if(landingPage.getVisibility()==View.GONE) {
				showLanding();
				// A page opened from an outside intent finishes the activity on this back press,
				// returning to the app that sent the link; the flag is cleared first so it applies
				// once.
				if(invokedFromOutside) {
					invokedFromOutside=false;
					finish();
				}
				return true;
			}

		}
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key shows the main content, which closes the sliding menu if it is open.
			showContent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showBrowser() {
		(((FrameLayout)findViewById(R.id.landing_page))).setVisibility(View.GONE);
		
		String url=webView.getUrl();
		// From SDK 14, the overlay view is shown when the current URL is a video page matched by
		// the parser package's prefix constant, or a page on its host constant other than the
		// explore URL.
		if(url!=null && Build.VERSION.SDK_INT>=14) {
			if(url.contains(DailymotionResolver.wwwVideoPrefix) || (url.contains(UstreamHandler.ustreamHost) && !url.endsWith(UstreamHandler.exploreUrl)))
				webViewTop.setVisibility(View.VISIBLE);
		}

		webView.setVisibility(View.VISIBLE);
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
		findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
	}

	private void showLanding() {
		// Both views stop loading before they are hidden, so a page still loading cannot keep
		// using the network on the landing page.
		webViewTop.stopLoading();
		webView.stopLoading();
		
		webViewTop.setVisibility(View.GONE);
		
		webView.setVisibility(View.GONE);
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
		(((FrameLayout)findViewById(R.id.landing_page))).setVisibility(View.VISIBLE);
		findViewById(R.id.titleBar).setVisibility(View.GONE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent for the running instance goes through the same URL handling as the
		// launching intent.
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		// Unregisters the three receivers registered in onResume; the two methods must stay
		// paired.
		unregisterReceiver(boostReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(downloadReceiver);
		Analytics.endTimedEvent("Browse_Activity");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateButtons();
		updateStats();
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// The advanced-mode value is read and not used.
		prefs.getBoolean("pref_advanced_mode", false);
		// The statistics block is shown unless the preference turns it off.
		if(prefs.getBoolean("pref_show_statistics", true)) {
			findViewById(R.id.statistics).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.statistics).setVisibility(View.GONE);
		}
		IntentFilter filter=new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction("shoelacewireless.videobee.BoostService.STATS_AVAILABLE_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.JOIN_STARTED_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.STOP_BOOSTING_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.JOIN_FOR_QUICK_CONNECT_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.FINISHED_JOIN_FOR_QUICK_CONNECT_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.QUIT_QUICK_CONNECT");
		filter.addAction("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.START_MASTER_NOTIFICATION_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.START_SLAVE_NOTIFICATION_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.UPDATE_SLAVE_NOTIFICATION_INTENT");
		// PROGRESS_ACTION is in both filters: boostReceiver's last branch refreshes the buttons,
		// and downloadReceiver checks free storage.
		filter.addAction(DownloadManager.PROGRESS_ACTION);
		filter.addAction("shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT");
		registerReceiver(boostReceiver, filter);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.PROGRESS_ACTION));
		Analytics.logTimedEvent("Browse_Activity", true);
		// Download and group mode are refreshed again here because the network may have changed
		// while paused.
		updateDownloadMode();
		updateGroupMode();
		updateLandingLayout(getResources().getConfiguration());
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int menuBgColor;
		ColorStateList menuTextColor;
		if(currentTheme==0) {
			menuBgColor=getResources().getColor(R.color.landing_page_bg);
			menuTextColor=getResources().getColorStateList(R.color.sliding_menu_text_color);
		}
		else {
			menuBgColor=getResources().getColor(R.color.landing_page_bg_dark);
			menuTextColor=getResources().getColorStateList(R.color.white);
		}
		ColorStateList menuSubtextColor=getResources().getColorStateList(R.color.sliding_menu_subtext_color);
		int pressedBgColor=getResources().getColor(R.color.my_button_bg_red);
		int pressedTextColor=getResources().getColor(R.color.white);
		int titleBgColor=getResources().getColor(R.color.my_title_dark_gray);
		int titleTextColor=getResources().getColor(R.color.white);
		int titlePressedBgColor=getResources().getColor(R.color.black);
		int titlePressedTextColor=getResources().getColor(R.color.ics_blue);
		if(view.getId()==R.id.title_home_btn) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_home_btn).setBackgroundColor(titleBgColor);
				((TextView)findViewById(R.id.title_home_btn_text)).setTextColor(titleTextColor);
			}
			else {
				findViewById(R.id.title_home_btn).setBackgroundColor(titlePressedBgColor);
				((TextView)findViewById(R.id.title_home_btn_text)).setTextColor(titlePressedTextColor);
			}
		}
		else if(view.getId()==R.id.title_reload_btn) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_reload_btn).setBackgroundColor(titleBgColor);
				((TextView)findViewById(R.id.title_reload_btn_text)).setTextColor(titleTextColor);
				((ImageView)findViewById(R.id.title_reload_btn_img)).setImageResource(R.drawable.ic_refresh);
			}
			else {
				findViewById(R.id.title_reload_btn).setBackgroundColor(titlePressedBgColor);
				((TextView)findViewById(R.id.title_reload_btn_text)).setTextColor(titlePressedTextColor);
				((ImageView)findViewById(R.id.title_reload_btn_img)).setImageResource(R.drawable.ic_refresh_active);
			}
		}
		else if(view.getId()==R.id.title_my_videos_btn) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_my_videos_btn).setBackgroundColor(titleBgColor);
				((TextView)findViewById(R.id.title_my_videos_btn_text)).setTextColor(titleTextColor);
				((ImageView)findViewById(R.id.title_my_videos_btn_img)).setImageResource(R.drawable.ic_folder);
			}
			else {
				findViewById(R.id.title_my_videos_btn).setBackgroundColor(titlePressedBgColor);
				((TextView)findViewById(R.id.title_my_videos_btn_text)).setTextColor(titlePressedTextColor);
				((ImageView)findViewById(R.id.title_my_videos_btn_img)).setImageResource(R.drawable.ic_folder_active);
			}
		}
		else if(view.getId()==R.id.title_download_mode_btn) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_download_mode_btn).setBackgroundColor(titleBgColor);
				((TextView)findViewById(R.id.title_download_mode_btn_text)).setTextColor(titleTextColor);
			}
			else {
				findViewById(R.id.title_download_mode_btn).setBackgroundColor(titlePressedBgColor);
				((TextView)findViewById(R.id.title_download_mode_btn_text)).setTextColor(titlePressedTextColor);
			}
		}
		else if(view.getId()==R.id.title_group_mode_btn) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_group_mode_btn).setBackgroundColor(titleBgColor);
				((TextView)findViewById(R.id.title_group_mode_btn_text)).setTextColor(titleTextColor);
			}
			else {
				findViewById(R.id.title_group_mode_btn).setBackgroundColor(titlePressedBgColor);
				((TextView)findViewById(R.id.title_group_mode_btn_text)).setTextColor(titlePressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_update_nickname) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_update_nickname).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_update_nickname_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_update_nickname_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_update_nickname).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_update_nickname_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_update_nickname_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_manage_group) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_manage_group).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_manage_group_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_manage_group_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_manage_group).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_manage_group_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_manage_group_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_clear_statistics) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_clear_statistics).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_clear_statistics_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_clear_statistics_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_clear_statistics).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_clear_statistics_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_clear_statistics_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_clear_cache) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_clear_cache).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_clear_cache_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_clear_cache_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_clear_cache).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_clear_cache_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_clear_cache_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_switch_theme) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_switch_theme).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_switch_theme_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_switch_theme_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_switch_theme).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_switch_theme_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_switch_theme_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_report_statistics) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_report_statistics).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_report_statistics_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_report_statistics_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_report_statistics).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_report_statistics_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_report_statistics_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_quick_guide) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_quick_guide).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_quick_guide_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_quick_guide_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_quick_guide).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_quick_guide_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_quick_guide_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_feedback) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_feedback).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_feedback_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_feedback_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_feedback).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_feedback_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_feedback_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_netup) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_netup).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_netup_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_netup_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_netup).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_netup_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_netup_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_about_videobee) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_about_videobee).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_about_videobee_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_about_videobee_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_about_videobee).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_about_videobee_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_about_videobee_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_rotate) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_rotate).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_rotate_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_rotate_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_rotate).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_rotate_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_rotate_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_youtube_hd) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_youtube_hd).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_youtube_hd_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_youtube_hd_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_youtube_hd).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_youtube_hd_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_youtube_hd_subtext)).setTextColor(pressedTextColor);
			}
		}
		else if(view.getId()==R.id.button_settings_unlock_youtube_hd) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) {
				findViewById(R.id.button_settings_unlock_youtube_hd).setBackgroundColor(menuBgColor);
				((TextView)findViewById(R.id.button_settings_unlock_youtube_hd_text)).setTextColor(menuTextColor);
				((TextView)findViewById(R.id.button_settings_unlock_youtube_hd_subtext)).setTextColor(menuSubtextColor);
			}
			else {
				findViewById(R.id.button_settings_unlock_youtube_hd).setBackgroundColor(pressedBgColor);
				((TextView)findViewById(R.id.button_settings_unlock_youtube_hd_text)).setTextColor(pressedTextColor);
				((TextView)findViewById(R.id.button_settings_unlock_youtube_hd_subtext)).setTextColor(pressedTextColor);
			}
		}
		// Returning false lets the click listener still receive the tap after the colour change.
		return false;
	}
	
	/**
	 * Handles Bluetooth scan-mode changes and the boost service broadcasts registered in onResume;
	 * each branch shows a toast, updates stats or notifications, or refreshes the buttons. Any
	 * action without its own branch falls through to updateButtons.
	 */
	private BroadcastReceiver boostReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context cx, Intent i) {
			String action=i.getAction();
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				BluetoothAdapter bAdapter=BluetoothAdapter.getDefaultAdapter();
				if(bAdapter!=null) {
					// Scan-mode changes toast whether advertising started or ended, and a master
					// also gets the boosting toast.
					if (BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE==bAdapter.getScanMode())
						showToast(getString(R.string.toast_advertising_completed));
					else
						showToast(getString(R.string.toast_advertising_ended));
				}
				try {
					if(getBoostService()!=null) {
						if(getBoostService().isMaster())
							showBoostingToast();
					}
				} catch (RemoteException e) {
					AppLogger.error(BrowserActivity.class, "Error informing service of bluetooth change");
				}
				updateButtons();
			}
			else if("shoelacewireless.videobee.BoostService.STATS_AVAILABLE_INTENT".equals(action)) {
				updateStats();
			}
			else if("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT".equals(action)) {
				showToast(getString(R.string.quick_disband_on_master));
				updateButtons();
			}
			else if ("shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT".equals(action)) {
				showToast(getString(R.string.toast_start_boosting));
				updateButtons();
			}
			else if ("shoelacewireless.videobee.BoostService.STOP_BOOSTING_INTENT".equals(action)) {
				showToast(getString(R.string.toast_stop_boosting));
				updateButtons();
			}
			else if ("shoelacewireless.videobee.BoostService.START_MASTER_NOTIFICATION_INTENT".equals(action)) {
				// Starting the master notification needs only the context, so this receiver posts
				// it through the static helper.
				BrowserActivity.showLaunchNotification(cx);
			}
			else if ("shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT".equals(action)) {
				// A terminated download removes the download notification with id 3.
				BrowserActivity.cancelNotification(cx);
			}
			else {
				updateButtons();
			}
		}
	};

	private BroadcastReceiver connectivityReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any connectivity change re-resolves the download mode against the new network and
			// refreshes the group title.
			updateDownloadMode();
			updateGroupMode();
		}
	};

	private BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On each download progress broadcast, free storage below the critical threshold
			// cancels every download in the service and shows a toast.
			if(Storage.getInternalAvailableBytes()<CacheStatistics.criticalStorageBytes) {
				showToast(getString(R.string.toast_lowspace_download_stopped_internal));
				try {
					if(getBoostService()!=null)
						getBoostService().cancelAllDownload();
				} catch (RemoteException e) {
					AppLogger.error(BrowserActivity.class, "Error communicating with MicroCast service.");
				}
			}
		}
	};

}
