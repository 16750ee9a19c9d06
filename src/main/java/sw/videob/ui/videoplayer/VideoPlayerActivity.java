/*
 * Plays a video through a proxy uri from the bound boost service while that service caches it, and
 * turns rates averaged by the progress bar into statistics and a boost figure. onCreate reads the
 * intent extras and wires the views; once the service is bound, startDownload and
 * prepareMediaPlayer run from onServiceBound, onCreate or onResume. Player callbacks set isReady,
 * isBuffering and hasError and call updatePlaybackControls, which maps those flags onto the views.
 * A seek is relayed through resumeAfterSeek between the seek bar listener, the two buffering
 * listeners and onSeekComplete. onNewIntent waits on preparingLock before retryPlayback swaps in a
 * new video.
 */
package sw.videob.ui.videoplayer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.R;
import sw.videob.Storage;
import sw.videob.stats.Analytics;
import sw.videob.storage.DownloadManager;
import sw.videob.storage.ThumbnailFetcher;
import sw.videob.ui.BrowserActivity;
import sw.videob.ui.CustomActivity;
import sw.videob.ui.CustomWebView;
import sw.videob.ui.FacebookShareActivity;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;
import sw.videob.parser.YouTubeResolver;
import sw.videob.util.Utils;

/**
 * The activity is its own click and touch listener for every wired view, and onClick and onTouch
 * tell those views apart only by id.
 */
public class VideoPlayerActivity extends CustomActivity implements
		OnClickListener, OnTouchListener {

	// guard variables indicating states of player
	/** Indicates if the video is prepared for playback. */
	boolean isReady = false;
	/**
	 * Set by the error listener or by a failed prepare. While true, updatePlaybackControls shows
	 * the failure layout and skips every other control update; retryPlayback and each new
	 * prepareMediaPlayer clear it.
	 */
	boolean hasError = false;
	/**
	 * True between the buffering start and end info events; while true the progress layout stays
	 * visible even though isReady is set.
	 */
	boolean isBuffering = false;
	/**
	 * When set to true, the playback should resume after a period of seeking.
	 */
	AtomicBoolean resumeAfterSeek = new AtomicBoolean(false);

	/** Set when the player was opened to join after boosting. */
	boolean joinAfterBoosting = false;

	/** Indicate if the mediaPlayer is preparing */
	boolean isPreparing = false;
	/**
	 * Guards isPreparing. prepareMediaPlayer sets it after prepareAsync, onPrepared and onCreate
	 * clear it, and each change calls notifyAll so the background thread in onNewIntent can stop
	 * waiting early.
	 */
	Object preparingLock = new Object();
	/** Indicates the seek position in milliseconds */
	int seekPosition;

	/** The personalized uri of the video, used for prefetching. */
	String personalizedUri;

	/** The global uri of the video. */
	String globalUri;

	/**
	 * Page address of the video. When no browsing extra is given it holds a placeholder marker
	 * until an onPrepared finds the browser web view and replaces it with its url.
	 */
	String browsingUri;

	/** duration in miliseconds */
	int duration = 0;

	/** Resources */
	private View failedLayout;
	private View progressLayout;
	private LinearLayout statusBar;
	private ImageView playImage;
	private VideoControls mediaController;
	/**
	 * Replaced by a new instance on each prepareMediaPlayer call. The listeners,
	 * BufferingSeekListener and BufferingStartListener read this field at call time, so they act
	 * on whichever player is current.
	 */
	AnalyticsMediaPlayer mediaPlayer;
	private VideoSurface videoSurface;
	/**
	 * Besides seeking, it supplies the average Wi-Fi, cellular and Bluetooth rates read by
	 * getStatistics, getBoostRate and the completion summary.
	 */
	VideoProgressBar progressBar;
	/**
	 * Shown at completion only when the boost rate, floored to tenths, is above 1.0; hidden again
	 * on resume and by each of the three prompt buttons.
	 */
	View statisticsView;
	/**
	 * Its enabled state gates the group share in onClick; updateGroupUi and onPrepared set that
	 * state.
	 */
	ImageView shareButtonImage;
	/**
	 * Static; looked up in onResume, then hidden and cleared in onPause.
	 */
	private static WebView serviceWebView;

	/**
	 * Created once in onCreate; each acquire in onResume is matched by the release in onPause.
	 */
	private WakeLock wakeLock;

	/**
	 * Only onResume locks it, while reading the download preferences and setting downloadMode.
	 */
	private Object downloadLock = new Object();
	/**
	 * The current download mode, one of the download preference keys. It is
	 * empty until a mode has been set.
	 * */
	String downloadMode = "";

	/**
	 * Sets the download mode and updates its UI
	 * 
	 * @param mode
	 */
	private void setDownloadMode(String mode) {
		// Called only from onResume. connectivityReceiver calls updateDownloadModeUi directly, so
		// a network change never overwrites the stored mode.
		downloadMode = mode;
		updateDownloadModeUi(downloadMode);
	}

	public static boolean isActive = false;

	/** Set when the VideoPlayerActivity is paused */
	private static long lastPauseTime = -1;

	/**
	 * Set from the internal storage extra in onCreate; when true, onPrepared leaves the favorite
	 * button disabled.
	 */
	boolean playedFromStorage = false;

	/**
	 * Time of the last pause of the activity. The browser starts no video within 2 s of it, so a
	 * page that restarts its video when the player is left does not reopen the player.
	 * 
	 * @return
	 */
	public static long getLastPauseTime() {
		return lastPauseTime;
	}

	/**
	 * Whether the url points to an HLS stream
	 * 
	 * @return
	 */
	private static boolean isHlsUrl(String url) {
		// A null url or one whose last path segment is null gives false. Example: a url ending in
		// /index.m3u8 matches on the segment; a url ending in /watch?protocol=hls fails the
		// segment test but matches because the whole string, query included, is searched.
		boolean isHls = false;
		if (url != null) {
			Uri uri = Uri.parse(url);
			if (uri != null && uri.getLastPathSegment() != null) {
				if (uri.getLastPathSegment().endsWith(".m3u8")) {
					isHls = true;
				} else {
					if (url.contains("protocol=hls")) {
						isHls = true;
					}
				}
			}
		}
		return isHls;
	}

	/**
	 * Registered in onResume and unregistered in onPause. Each stall broadcast tears the player
	 * down and restarts it through retryPlayback.
	 */
	private BroadcastReceiver hlsStallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLogger.error(VideoPlayerActivity.class, "UI got informed that HLS is stalled. Retrying");
			retryPlayback();
		}

	};
	/**
	 * Only what the title buttons show changes here, never downloadMode itself, so the chosen mode
	 * reappears when Wi-Fi returns. Without Wi-Fi every mode except none is drawn as cellular. An
	 * empty or unknown downloadMode matches no branch and leaves the UI untouched.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetworkUtils.isWifiConnected(VideoPlayerActivity.this)) {
				if (downloadMode.equals("pref_download_dual")) {
					updateDownloadModeUi("pref_download_dual");
				} else if (downloadMode.equals("pref_smart_download_dual")) {
					updateDownloadModeUi("pref_smart_download_dual");
				} else if (downloadMode.equals("pref_download_wifi")) {
					updateDownloadModeUi("pref_download_wifi");
				} else if (downloadMode.equals("pref_download_cellular")) {
					// Cellular mode is shown as Wi-Fi while Wi-Fi is connected
					updateDownloadModeUi("pref_download_wifi");
				} else if (downloadMode.equals("pref_download_none")) {
					updateDownloadModeUi("pref_download_none");
				}
			} else {
				if (downloadMode.equals("pref_download_dual")) {
					updateDownloadModeUi("pref_download_cellular");
				} else if (downloadMode.equals("pref_smart_download_dual")) {
					updateDownloadModeUi("pref_download_cellular");
				} else if (downloadMode.equals("pref_download_wifi")) {
					// Wi-Fi mode is shown as cellular without Wi-Fi
					updateDownloadModeUi("pref_download_cellular");
				} else if (downloadMode.equals("pref_download_cellular")) {
					updateDownloadModeUi("pref_download_cellular");
				} else if (downloadMode.equals("pref_download_none")) {
					updateDownloadModeUi("pref_download_none");
				}
			}
		}
	};

	/** Update the UI of tasks when internet connectivity change */
	final void updateDownloadModeUi(String mode) {
		// The first and second title buttons carry the Wi-Fi and cellular rate texts (see
		// onCreate), so each mode colors them white when that path is used and gray when not,
		// besides setting the fourth button's label and icon.
		int whiteColor = getResources().getColor(R.color.white);
		int grayColor = getResources().getColor(R.color.my_title_gray);
		// A mode string not listed below changes nothing.
		if (mode.equals("pref_download_cellular")) {
			((TextView) findViewById(R.id.title_4th_btn_text)).setText(getString(R.string.cell_download));
			((ImageView) findViewById(R.id.title_4th_btn_img)).setImageResource(R.drawable.ic_cellular_active);
			((TextView) findViewById(R.id.title_1st_btn_text)).setTextColor(grayColor);
			((TextView) findViewById(R.id.title_1st_btn_dsc_1)).setTextColor(grayColor);
			((TextView) findViewById(R.id.title_2nd_btn_text)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_2nd_btn_dsc_1)).setTextColor(whiteColor);
		} else if (mode.equals("pref_download_wifi")) {
			((TextView) findViewById(R.id.title_4th_btn_text)).setText(getString(R.string.wifi_download));
			((ImageView) findViewById(R.id.title_4th_btn_img)).setImageResource(R.drawable.ic_wifi_active);
			((TextView) findViewById(R.id.title_1st_btn_text)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_1st_btn_dsc_1)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_2nd_btn_text)).setTextColor(grayColor);
			((TextView) findViewById(R.id.title_2nd_btn_dsc_1)).setTextColor(grayColor);
		} else if (mode.equals("pref_download_dual")) {
			((TextView) findViewById(R.id.title_4th_btn_text)).setText(getString(R.string.dual_download));
			((ImageView) findViewById(R.id.title_4th_btn_img)).setImageResource(R.drawable.ic_dual_active);
			((TextView) findViewById(R.id.title_1st_btn_text)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_1st_btn_dsc_1)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_2nd_btn_text)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_2nd_btn_dsc_1)).setTextColor(whiteColor);
		} else if (mode.equals("pref_smart_download_dual")) {
			((TextView) findViewById(R.id.title_4th_btn_text)).setText(getString(R.string.smart_dual_download));
			((ImageView) findViewById(R.id.title_4th_btn_img)).setImageResource(R.drawable.ic_smart_dual_active);
			((TextView) findViewById(R.id.title_1st_btn_text)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_1st_btn_dsc_1)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_2nd_btn_text)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_2nd_btn_dsc_1)).setTextColor(whiteColor);
		} else if (mode.equals("pref_download_none")) {
			((TextView) findViewById(R.id.title_4th_btn_text)).setText(getString(R.string.none_download));
			((ImageView) findViewById(R.id.title_4th_btn_img)).setImageResource(R.drawable.ic_cellular_disabled);
			((TextView) findViewById(R.id.title_1st_btn_text)).setTextColor(grayColor);
			((TextView) findViewById(R.id.title_1st_btn_dsc_1)).setTextColor(grayColor);
			((TextView) findViewById(R.id.title_2nd_btn_text)).setTextColor(grayColor);
			((TextView) findViewById(R.id.title_2nd_btn_dsc_1)).setTextColor(grayColor);
		}
	}

	/** Generate necessary statistics that indicate the performance of the app */
	final Map<String, String> getStatistics() {
		// Boost keys are added only when getBoostRate() is above 1. Group keys also need
		// isInGroup() and a positive bluetoothRate.
		double cellularRate = progressBar.getAverageCellularRate();
		double wifiRate = progressBar.getAverageWifiRate();
		double bluetoothRate = progressBar.getAverageBluetoothRate();
		double boostRate = getBoostRate();

		// Every value is a string; a rate that was never measured is logged as 0.0.
		Map<String, String> result = new HashMap<String, String>();
		result.put("Wifi_Rate", String.valueOf(wifiRate) );
		result.put("Cellular_Rate", String.valueOf(cellularRate) );
		result.put("Bluetooth_Rate", String.valueOf(bluetoothRate) );
		// Empty until onResume has picked a mode.
		result.put("Download_Mode", downloadMode );
		String inGroupString = "";
		if ( isInGroup() ) {
			inGroupString = "Yes";
		} else {
			inGroupString = "No";
		}
		result.put("In_Group", inGroupString);
		// A uri without a host puts a null value under this key.
		result.put("Video_Uri_Host", Uri.parse(globalUri).getHost() );
		result.put("Video_Uri_Duration", String.valueOf(duration) );
		// Example: in a group in Wi-Fi mode with bluetooth 100 and wifi 50, getBoostRate gives
		// (100 + 50) / 50 = 3, so Group_Boost_Rate is 3.0 and Group_Raw_Boost_Rate is 100.0, the
		// group part alone.
		if ( boostRate > 1 ) {
			if ( isInGroup() && bluetoothRate > 0 ) {
				if ( downloadMode == "pref_download_dual" || 
						downloadMode == "pref_smart_download_dual" ) {
					result.put("Dual_Group_Boost_Rate", String.valueOf(boostRate));
					result.put("Dual_Group_Raw_Boost_Rate", String.valueOf(cellularRate + bluetoothRate));	
				} else {
					result.put("Group_Boost_Rate", String.valueOf(boostRate));
					result.put("Group_Raw_Boost_Rate", String.valueOf(bluetoothRate));
				}
			} else {
				// Outside a group the raw figure is the cellular rate alone, the part added on top
				// of the Wi-Fi baseline.
				if ( downloadMode == "pref_download_dual" || 
						downloadMode == "pref_smart_download_dual" ) {
					result.put("Dual_Boost_Rate", String.valueOf(boostRate));
					result.put("Dual_Raw_Boost_Rate", String.valueOf(cellularRate));	
				}
			}
		} 
		return result;
	}

	/** Calculate the boosting rate */
	final double getBoostRate() {
		// Result is 0 when no rate has been measured and 1 when the mode gives no boost. Otherwise
		// it is the total rate divided by one baseline rate, capped at 100. The baseline is
		// wifiRate in dual, smart dual and Wi-Fi modes, and cellularRate in cellular mode. A
		// baseline of 0 gives 100.
		double cellularRate = progressBar.getAverageCellularRate();
		double wifiRate = progressBar.getAverageWifiRate();
		double bluetoothRate = progressBar.getAverageBluetoothRate();

		double boostRate = 1;
		// This is the only case that returns 0; getStatistics then adds no boost keys and the
		// completion summary shows no boost line.
		if ( cellularRate == 0 && wifiRate == 0 && bluetoothRate == 0 ) {
			// There is no download rate yet. Do not count as video is boosted.
			boostRate = 0;
		} else {
			// Example, dual mode in a group: bluetooth 300, cellular 200, wifi 100 gives (300 +
			// 200 + 100) / 100 = 6.
			if (isInGroup() && bluetoothRate > 0) {
				if ( downloadMode == "pref_download_dual" || 
						downloadMode == "pref_smart_download_dual" ) {
					if ( wifiRate > 0 ) {
						boostRate = ( bluetoothRate + cellularRate + wifiRate ) / wifiRate;
					} else {
						boostRate = 100;
					}
				} else if(downloadMode == "pref_download_wifi") {
					if ( wifiRate > 0 ) {
						boostRate = ( bluetoothRate + wifiRate ) / wifiRate;
					} else {
						boostRate = 100;
					}
				} else if ( downloadMode == "pref_download_cellular" ) {
					if ( cellularRate > 0 ) {
						boostRate = ( bluetoothRate + cellularRate ) / cellularRate;
					} else {
						boostRate = 100;
					}
				} else {
					// Any other mode in a group, such as none, counts as unboosted.
					boostRate = 1;
				}
			} else {
				// Example, dual mode outside a group: cellular 150, wifi 50 gives (150 + 50)
				// / 50 = 4. Without a positive cellularRate the result is 1.
				if ( ( downloadMode == "pref_download_dual" ||
						downloadMode == "pref_smart_download_dual" ) && cellularRate > 0 ) {
					if ( wifiRate > 0 ) {
						boostRate = ( cellularRate + wifiRate ) / wifiRate;
					} else {
						boostRate = 100;
					}
				} else {
					boostRate = 1;
				}
			}
			// Example: dual mode outside a group with cellular 250 and wifi 1 gives 251, cut to
			// 100 here; the completion summary then picks its maximum-rate message because the
			// value equals 100.
			if ( boostRate > 100 ) {
				boostRate = 100;
			}
		}
		return boostRate;
	}

	/**
	 * Needs personalizedUri; without it the method only logs. The service call runs on a new
	 * thread, which checks again for a bound service and a non-null globalUri and otherwise does
	 * nothing. HLS urls start the service's HLS caching with no arguments; other urls pass both
	 * uris and joinAfterBoosting. Remote failures are logged on that thread.
	 */
	final void startDownload() {
		if (personalizedUri == null) {
			AppLogger.error(VideoPlayerActivity.class,
					"Invalid personal uri = null. Abandon video download.");
			return;
		}

		Thread t;
		if (isHlsUrl(personalizedUri)) {
			AppLogger.error(VideoPlayerActivity.class,
					"Start download: Detected m3u8.");
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (getBoostService() != null && globalUri != null) {
							getBoostService().startHlsCaching();
						}
					} catch (RemoteException e) {
						AppLogger.logException(VideoPlayerActivity.class,
								"Error while starting video", e);
					}
				}
			});
		} else {
			AppLogger.error(VideoPlayerActivity.class,
					"Start download: Regular video.");
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (getBoostService() != null && globalUri != null) {
							getBoostService().startCaching(globalUri, personalizedUri,
									joinAfterBoosting);
						}
					} catch (RemoteException e) {
						AppLogger.logException(VideoPlayerActivity.class,
								"Error while starting video", e);
					}
				}
			});
		}
		t.setName("Start MicroCast downloading Thread");
		t.start();
	}

	/**
	 * The group state sets the fifth button's label and icon and the color of the third button's
	 * texts, which hold the group rate. In a group the share button is only ever enabled here,
	 * never disabled, so its prior state survives the excluded cases; outside a group it is always
	 * disabled.
	 */
	private void updateGroupUi() {
		int whiteColor = getResources().getColor(R.color.white);
		int grayColor = getResources().getColor(R.color.my_title_gray);
		if (isInGroup()) {
			((TextView) findViewById(R.id.title_5th_btn_text)).setText(getString(R.string.group_download));
			((ImageView) findViewById(R.id.title_5th_btn_img)).setImageResource(R.drawable.ic_group_active);
			((TextView) findViewById(R.id.title_3rd_btn_text)).setTextColor(whiteColor);
			((TextView) findViewById(R.id.title_3rd_btn_dsc_1)).setTextColor(whiteColor);
			// Sharing stays disabled after boosting and for ustream.tv
			if (!joinAfterBoosting) {
				if ( !globalUri.contains("ustream.tv") ) {
					shareButtonImage.setEnabled(true);
					shareButtonImage.setImageResource(R.drawable.ic_share);
				}
			}
		} else {
			((TextView) findViewById(R.id.title_5th_btn_text)).setText(getString(R.string.solo_download));
			((ImageView) findViewById(R.id.title_5th_btn_img)).setImageResource(R.drawable.ic_solo_active);
			((TextView) findViewById(R.id.title_3rd_btn_text)).setTextColor(grayColor);
			((TextView) findViewById(R.id.title_3rd_btn_dsc_1)).setTextColor(grayColor);
			shareButtonImage.setEnabled(false);
			shareButtonImage.setImageResource(R.drawable.ic_share_disabled);
		}
	}

	/**
	 * True when the service reports a connected group with at least one member, or reports being
	 * the group host. Each test is a separate service call, and any exception, remote or
	 * otherwise, gives false.
	 */
	public final boolean isInGroup() {
		try {
			if (getBoostService() != null
					&& ((getBoostService().isGroupConnected() && getBoostService().getGroupMemberCount() > 0) ||
							getBoostService().isGroupHost())) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds a fresh player, wires every listener, then starts asynchronous preparation on a proxy
	 * uri from the service. A missing service throws inside the try below and ends in the error
	 * state. The progress bar and surface are pointed at the new player even when preparation
	 * failed.
	 */
	final void prepareMediaPlayer() {
		// Add listeners for updating after receiving events
		mediaPlayer = new AnalyticsMediaPlayer(this);
		mediaPlayer.setOnBufferingUpdateListener(progressBar);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				// isPreparing is cleared under the lock first, so a thread in onNewIntent waiting
				// on preparingLock wakes and may swap in the new video.
				synchronized (preparingLock) {
					isPreparing = false;
					preparingLock.notifyAll();
				}
				isReady = true;
				// Milliseconds; the seek bar listener multiplies it by the dragged fraction to get
				// seekPosition.
				duration = mediaPlayer.getDuration();
				progressBar.setDuration(duration);

				// Ends the timed prepare event begun just before prepareAsync, then logs the host
				// and duration of the prepared video.
				Analytics.endTimedEvent("Video_Prepare");
				Map<String, String> result = new HashMap<String, String>();
				result.put("Video_Uri_Host", Uri.parse(globalUri).getHost());
				result.put("Video_Uri_Duration", String.valueOf(duration) );
				Analytics.logEventWithParams("Video_Prepare_Finish", result);

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						mediaPlayer.start();
					}
				});
				t.start();

				// Update the browsing "global" uri.
				if ( browsingUri.equals("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.FROM_WEB_VIEW")
						&& BrowserActivity.getWebView() != null ) {
					browsingUri = BrowserActivity.getWebView().getUrl();
				}

				// Make the favorite, facebook, twitter, and share buttons 
				// work again
				if ( !playedFromStorage && !joinAfterBoosting ) {
					ImageView heart = (ImageView) findViewById(R.id.title_7th_btn_img);
					heart.setEnabled(true);
					heart.setImageResource(R.drawable.ic_heart);
				}
				ImageView facebook = (ImageView) findViewById(R.id.title_8th_btn_img);
				// After boosting, both social share buttons stay disabled for this video.
				if ( joinAfterBoosting ) {
					facebook.setEnabled(false);
					facebook.setImageResource(R.drawable.ic_facebook_disabled);
				} else {
					facebook.setEnabled(true);
					facebook.setImageResource(R.drawable.ic_facebook);
				}
				ImageView twitter = (ImageView) findViewById(R.id.title_9th_btn_img);
				if ( joinAfterBoosting ) {
					twitter.setEnabled(false);
					twitter.setImageResource(R.drawable.ic_twitter_disabled);
				} else {
					twitter.setEnabled(true);
					// The button is enabled either way; only the icon reflects whether a launch
					// intent exists for the Twitter package, and a lookup failure shows the
					// disabled icon.
					try {
						if ( getPackageManager().getLaunchIntentForPackage("com.twitter.android") != null 
								|| getPackageManager().getLaunchIntentForPackage("com.twitter.android") != null ) {
							twitter.setImageResource(R.drawable.ic_twitter);
						} else {
							twitter.setImageResource(R.drawable.ic_twitter_disabled);
						}	
					} catch ( Exception e ) {
						twitter.setImageResource(R.drawable.ic_twitter_disabled);
					}
				}

				// Restore the sharing button
				if ( !joinAfterBoosting && isInGroup() && 
						!globalUri.toString().contains("ustream.tv") ) {
					shareButtonImage.setEnabled(true);
					shareButtonImage.setImageResource(R.drawable.ic_share);
				} else {
					shareButtonImage.setEnabled(false);
					shareButtonImage.setImageResource(R.drawable.ic_share_disabled);
				}
				
				// Do not hide the controls if we are in portrait mode	
				if ( getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
						|| getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
					// Give 1-second delay before hiding the controller
					Handler handler = new Handler(getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideControls();
						}
					}, 1000);
					Analytics.logEvent("Tap_Rotate_To_Landscape");
				}

				updatePlaybackControls();

				// Without a bound service the call throws, and the exception is only logged.
				try {
					// Inform the microcast about the duration of the video
					getBoostService().setVideoDuration(duration);
				} catch (Exception e) {
					AppLogger.error(VideoPlayerActivity.class,
							"Exception informing microcast the video duration: "
									+ e.getMessage());
				}
			}
		});
		mediaPlayer.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Only the buffering start and end codes change state, yet every info event
				// refreshes the controls; returning false reports the info as not handled.
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					isBuffering = true;
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					isBuffering = false;
				}
				updatePlaybackControls();
				return false;
			}
		});
		// Listeners for start and pause of the player, used to resume
		// the playback after seeking
		mediaPlayer.setStartListener(new BufferingStartListener(this));
		mediaPlayer.setPauseListener(new BufferingSeekListener(this));

		// Second step of the seek relay. With the flag still set the player restarts and
		// BufferingStartListener then clears the flag; without it the seek came from a paused
		// player, so only the controls refresh.
		mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				// Resume the playback if it was paused for seeking
				if (resumeAfterSeek.get()) {
					mediaPlayer.start();
				} else {
					updatePlaybackControls();
				}
			}
		});
		// Handle on completion event
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				showControls();
				updatePlaybackControls();

				// Show the statistics
				double cellularRate = progressBar.getAverageCellularRate();
				double wifiRate = progressBar.getAverageWifiRate();
				double bluetoothRate = progressBar.getAverageBluetoothRate();
				double boostRate = getBoostRate();
				// Each positive rate adds one line, separated by single newlines; rates of 0 are
				// left out.
				StringBuilder content = new StringBuilder();
				if ( wifiRate > 0 ) {
					content.append(getString(R.string.average_wifi_speed) + ": " +
								Utils.formatBitrate(wifiRate));
				}
				if ( cellularRate > 0) {
					if ( content.length() > 0 ) {
						content.append("\n");
					}
					content.append(getString(R.string.average_cellular_speed) + ": " +
							Utils.formatBitrate(cellularRate));
				}
				if ( bluetoothRate > 0 ) {
					if ( content.length() > 0 ) {
						content.append("\n");
					}
					content.append(getString(R.string.average_group_speed) + ": " +
							Utils.formatBitrate(bluetoothRate));
				}
				// The boost line needs the rate floored to tenths above 1.0. Example: 1.09 gives
				// floor(10.9) = 10 and no summary; 1.1 gives 11 and the summary is shown.
				if ( Math.floor(boostRate * 10) > 10 ) {
					if ( content.length() > 0 ) {
						content.append("\n\n");
					}
					// Exactly 100 only comes from the cap in getBoostRate, so the fixed maximum
					// message is used.
					if ( boostRate == 100 ) {
						content.append(String.format(getString(R.string.videobee_help_boost_max_rate), 100.0));	
					} else {
						content.append(String.format(getString(R.string.videobee_help_boost), boostRate));	
					}	
					// Only show the prompt for giving reviews if giving reviews hasn't been accepted
					if ( !PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this).getBoolean(
							"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GIVE_REVIEW_ACCEPTED", false) ) {
						findViewById(R.id.prompt_review).setVisibility(View.VISIBLE);
						findViewById(R.id.prompt_ok).setVisibility(View.GONE);
					} else {
						findViewById(R.id.prompt_review).setVisibility(View.GONE);
						findViewById(R.id.prompt_ok).setVisibility(View.VISIBLE);
					}
					((TextView)findViewById(R.id.statistics_text)).setText(content.toString());
					// The statistics view appears only on this boosted path; an unboosted
					// completion is just logged.
					statisticsView.setVisibility(View.VISIBLE);
				}

				// Logged on every completion, boosted or not.
				Analytics.logEventWithParams("Video_Play_Complete", getStatistics());
			}
		});

		// Handle errors during playback
		mediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Error_Type first comes from what and is then overwritten by any recognised
				// extra, so a known extra wins. Example: MEDIA_ERROR_UNKNOWN with extra
				// MEDIA_ERROR_IO logs MEDIA_ERROR_IO; codes matching nothing log an empty map.
				Map<String, String> result = new HashMap<String, String>();
				if ( what == MediaPlayer.MEDIA_ERROR_UNKNOWN ) {
					result.put("Error_Type", "MEDIA_ERROR_UNKNOWN");
				} else if ( what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ) {
					result.put("Error_Type", "MEDIA_ERROR_SERVER_DIED");
				}
				if ( extra == MediaPlayer.MEDIA_ERROR_IO ) {
					result.put("Error_Type", "MEDIA_ERROR_IO");
				} else if ( extra == MediaPlayer.MEDIA_ERROR_MALFORMED ) {
					result.put("Error_Type", "MEDIA_ERROR_MALFORMED");
				} else if ( extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED ) {
					result.put("Error_Type", "MEDIA_ERROR_UNSUPPORTED");
				} else if ( extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT ) {
					result.put("Error_Type", "MEDIA_ERROR_TIMED_OUT");
				}
				Analytics.logEventWithParams("Video_Error", result );
				hasError = true;
				updatePlaybackControls();
				// Returning true marks the error as handled, so the player does not go on to call
				// the completion listener.
				return true;
			}
		});

		// Initialize data source of the media player
		try {
			// Cleared before the data source is set, so no ready or error state left from an
			// earlier player shows during the new prepare.
			isBuffering = false;
			hasError = false;
			isReady = false;

			mediaPlayer.reset();
			// HLS plays from the service's HLS proxy, hides the seek thumb and swaps the play
			// button for refresh; other videos play from the proxy of globalUri with the thumb and
			// play button shown.
			if (isHlsUrl(personalizedUri)) {
				mediaPlayer.setDataSource(getBoostService().getHlsProxyUri(
						personalizedUri));
				progressBar.hideThumb();
				findViewById(R.id.play).setVisibility(View.GONE);
				findViewById(R.id.refresh).setVisibility(View.VISIBLE);
			} else {
				mediaPlayer.setDataSource(getBoostService().getProxyUri(globalUri));
				progressBar.showThumb();
				findViewById(R.id.play).setVisibility(View.VISIBLE);
				findViewById(R.id.refresh).setVisibility(View.GONE);
			}

			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Download_Mode", downloadMode);
			// Download mode and group state at prepare time tag the timed event that onPrepared
			// ends.
			final String inGroupString = ( isInGroup() ) ? "Yes": "No";
			result.put("In_Group", inGroupString);
			Analytics.logTimedEventWithParams("Video_Prepare", result, true);
			// prepareAsync returns at once; onPrepared later clears isPreparing under this same
			// lock.
			synchronized (preparingLock) {
				mediaPlayer.prepareAsync();
				isPreparing = true;
				preparingLock.notifyAll();
			}
		} catch (Exception e) {
			AppLogger
					.logException(VideoPlayerActivity.class,
							"Error while preparing media player to start video",
							e);
			// A failed prepare shows the failure layout, whose retry button leads to
			// retryPlayback.
			hasError = true;
			updatePlaybackControls();
		}
		// Attached even after a failure, so these views always hold the newest player instance.
		this.progressBar.setMediaPlayer(mediaPlayer);
		this.videoSurface.setMediaPlayer(mediaPlayer);
		this.videoSurface.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns at once; the service call runs on a new thread and its remote failures are only
	 * logged. With no bound service nothing is started.
	 */
	final void stopCaching() {
		// Stop caching the video in the background
		try {
			if (getBoostService() != null) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							getBoostService().stopCaching();
						} catch (RemoteException e) {
							AppLogger.logException(VideoPlayerActivity.class,
									"Error while stopping caching video", e);
						}
					}
				});
				t.setName("Stop video player thread");
				t.start();
			}
		} catch (Exception e) {
			AppLogger
					.logException(VideoPlayerActivity.class,
							"Error while stopping caching video", e);
		}
	}

	/**
	 * Restarts in two phases: a background thread stops caching and releases the old player, and
	 * one second later the main looper starts the download and prepares a fresh player. Callers
	 * are the HLS stall receiver, the retry and refresh taps and onNewIntent, which sets the new
	 * uris first.
	 */
	final void retryPlayback() {
		// The surface stays hidden until prepareMediaPlayer attaches the new player and shows it
		// again.
		videoSurface.setVisibility(View.INVISIBLE);
		progressBar.setMediaPlayer(null);
		isReady = false;
		progressLayout.setVisibility(View.VISIBLE);
		// Stop the caching video source, release the media player
		// and start the player for the new video
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				stopCaching();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
		});
		t.start();

		// Restart the player after a 1-second delay
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startDownload();
				prepareMediaPlayer();
			}
		}, 1000);
		// Cleared at once so the failure layout hides during the one-second delay.
		hasError = false;
		failedLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides the playback controls and the status bar.
	 */
	@SuppressLint("NewApi")
	final void hideControls() {
		mediaController.setVisibility(View.GONE);
		statusBar.setVisibility(View.GONE);
		// From API 14 the navigation bar is hidden too; showControls brings it back while keeping
		// the status bar hidden and the same stable fullscreen layout.
		if ( android.os.Build.VERSION.SDK_INT >= 14 ) {
			findViewById(R.id.video_player_layout).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);	
		}
	}
	
	/**
	 * Shows the playback controls and the status bar.
	 */
	@SuppressLint("NewApi")
	final void showControls() {
		mediaController.setVisibility(View.VISIBLE);
		statusBar.setVisibility(View.VISIBLE);
		if ( android.os.Build.VERSION.SDK_INT >= 14 ) {
			findViewById(R.id.video_player_layout).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);	
		}
		// Refreshed after showing, because updatePlaybackControls updates the play icon and
		// position only while the controller is visible.
		updatePlaybackControls();
	}
	
	/** Refresh the group UI when the connection changes */
	@Override
	protected final void notifyConnectionChanged(String ssid, int currentAdNetworkId) {
		super.notifyConnectionChanged(ssid, currentAdNetworkId);
		updateGroupUi();
	}
	
	/**
	 * Called when the Activity is connected to the microcast service
	 */
	@Override
	protected final void onServiceBound() {
		// The progress bar gets the service first, then the group UI, caching and a new player
		// start in the same order as in retryPlayback.
		super.onServiceBound();
		this.progressBar.setMicroCast(getBoostService());
		updateGroupUi();
		startDownload();
		prepareMediaPlayer();
	}

	/**
	 * Not used in the video player.
	 */
	@Override
	protected final void showAcceptVideoDialog(String info, String uri) {
	}

	@Override
	protected final void onServiceUnbound() {
		// Releases the current player and clears the progress bar's service before the group UI is
		// refreshed.
		super.onServiceUnbound();
		this.progressBar.setMicroCast(null);
		mediaPlayer.release();
		updateGroupUi();
	}

	public final String getDownloadMode() {
		return downloadMode;
	}

	public final String getPersonalizedUri() {
		return personalizedUri;
	}

	/** Update the play button when player starts and 
	 * starts when player stops. The visibility of progressbar 
	 * layout also changed
	 * */
	final void updatePlaybackControls() {
		// Case when there is error with playback
		final boolean mediaControllerShown = (mediaController.getVisibility() == View.VISIBLE);
		// The failure branch skips every other update below, including the spinner and the HD
		// indicator.
		if (hasError) {
			this.failedLayout.setVisibility(View.VISIBLE);
			// Reset progress bar
			this.progressBar.setDuration(-1);
		} else {
			this.failedLayout.setVisibility(View.GONE);
			
			// Seeking is allowed only after onPrepared has set isReady.
			if ( isReady ) {
				progressBar.setEnabled(true);
			} else {
				progressBar.setEnabled(false);
			}

			// progressbar layout state 
			if (!isBuffering && isReady) {
				progressLayout.setVisibility(View.GONE);
			} else {
				progressLayout.setVisibility(View.VISIBLE);
			}

			// Update state on MediaController if it is already visible
			if (getBoostService() != null && mediaControllerShown) {
				try {
					if (mediaPlayer.isPlaying()) {
						playImage.setImageResource(R.drawable.player_pause_button);
					} else {
						playImage.setImageResource(R.drawable.player_play_button);
					}
				} catch (Exception e) {
					AppLogger.error(VideoPlayerActivity.class,
							"Error while communicating with service");
				}
			}

			// Update time on the progressBar
			if (mediaControllerShown) {
				progressBar.updatePosition();
			}
			
			// Put the HD indicator into correct state
			if ( YouTubeResolver.isMicrocastUri(globalUri) && globalUri.contains("itag=22") ) {
				findViewById(R.id.hd_indicator).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.hd_indicator).setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Surface taps toggle the controls by their current visibility; showing also calls
		// cancelHide on the controller.
		if (v.getId() == R.id.surface) {
			if (mediaController.getVisibility() == View.GONE) {
				Analytics.logEvent("Tap_Video_Surface_Show_Controls");
				showControls();
				mediaController.cancelHide();
			} else {
				Analytics.logEvent("Tap_Video_Surface_Hide_Controls");
				hideControls();
			}
		}

		if (v.getId() == R.id.play_image) {
			// Taps before onPrepared are ignored.
			if (isReady) {
				if (mediaPlayer.isPlaying()) {
					Analytics.logEvent("Tap_Pause_Video");
					mediaPlayer.pause();
				} else {
					Analytics.logEvent("Tap_Play_Video");
					mediaPlayer.start();
				}
			}
		}

		if (v.getId() == R.id.title_6th_btn) {
			// Handle rotating the screen
			if ( getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
					|| getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Analytics.logEvent("Tap_Rotate_To_Portrait");
			} else {
				if ( BrowserActivity.isRotationLeft() ) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				// Give 1-second delay before hiding the controller
				Handler handler = new Handler(getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideControls();
					}
				}, 1000);
				Analytics.logEvent("Tap_Rotate_To_Landscape");
			}
		}

		// The favorite button works only after onPrepared enables it, which it never does for
		// videos from storage or after boosting.
		if (v.getId() == R.id.title_7th_btn) {
			Analytics.logEvent("Tap_Save");
			ImageView heart = (ImageView) findViewById(R.id.title_7th_btn_img);
			if ( !heart.isEnabled() ) {
				return;
			}
			
			// Use a layout without rounded corners on older platforms
			View dialogLayout;
			LayoutInflater inflater = getLayoutInflater();
			if (android.os.Build.VERSION.SDK_INT < 14) {
				dialogLayout = inflater.inflate(
						R.layout.dialog_bookmark_no_round_corner, null);
			} else {
				dialogLayout = inflater.inflate(
						R.layout.dialog_bookmark, null);
			}

			// Generate necessary information for bookmark
			final String thumbUrl = DownloadManager.sanitizeName(globalUri);
			// The size comes from the service for globalUri, with -1 falling back to the current
			// video size; a service failure leaves 0.
			long size = 0;
			try {
				size = getBoostService().getVideoSize(globalUri);
				if (size == -1) {
					// Fall back to the size of the current video
					size = getBoostService().getCurrentVideoSize();
				}
			} catch (Exception e) {
				AppLogger.error(VideoPlayerActivity.class,
						"Error communicating with microcast" + e);
			}
			// This local string shadows the duration field for the rest of the block, including
			// inside the dialog listeners; a negative duration becomes empty.
			final String duration = (this.duration >= 0) ? String.valueOf(this.duration) : "";
			// Some sites are saved with their browsing uri instead of the
			// video uri
			String bookmarkUri = globalUri;
			if (bookmarkUri.contains("metacafe.com")
					|| bookmarkUri.contains("dailymotion.com")
					|| bookmarkUri.contains("dmcdn.net")) {
				bookmarkUri = this.browsingUri;
			}
			// The next hosts are matched on the page address rather than the video uri, and also
			// save the browsing uri.
			if (this.browsingUri.contains("screen.yahoo.com")) {
				bookmarkUri = this.browsingUri;
			}
			if (this.browsingUri.contains("mp3.zing.vn")) {
				bookmarkUri = this.browsingUri;
			}
			if (this.browsingUri.contains("nhaccuatui.com")) {
				bookmarkUri = this.browsingUri;
			}

			// Final copies for the dialog listeners, with the size as a string.
			final String sizeString = String.valueOf(size);
			// Compared with Storage.getAvailableBytes before any download task is added.
			final long requiredSize = size;
			final String globalUriCopy = globalUri;
			final String bookmarkUriCopy = bookmarkUri;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Remove the boundary of the dialog
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(dialogLayout);

			TextView bookmarkButton = (TextView) dialogLayout.findViewById(R.id.bookmark);
			if (this.browsingUri.contains("ustream.tv/")) {
				// Switch to "Bookmark channel" instead of "Save video"
				bookmarkButton.setText(getString(R.string.bookmark_channel));
			}
			bookmarkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Bookmarking hands everything to ThumbnailFetcher with bookmarkUriCopy as its
					// argument; unlike the download button it adds no service task.
					Map<String, String> result = new HashMap<String, String>();
					// If building the host parameter fails, the event is still logged with
					// whatever the map holds.
					try {
						result.put("Video_Uri_Host",
								Uri.parse(browsingUri).getHost());
					} catch (Exception e) {
						AppLogger.error(VideoPlayerActivity.class,
								"Error preparing params for event logging" + e);
					}
					Analytics.logEventWithParams("Tap_Bookmark_Video", result);
					String msg = getString(R.string.added_video_to_favorite);
					if (browsingUri.contains("ustream.tv/")) {
						msg = getString(R.string.added_channel_to_favorite);
					}
					new ThumbnailFetcher(VideoPlayerActivity.this, globalUriCopy, thumbUrl, sizeString,
							duration).execute(new String[] { bookmarkUriCopy });
					Utils.showToast(VideoPlayerActivity.this, msg,
							Toast.LENGTH_SHORT, Gravity.TOP
									| Gravity.FILL_HORIZONTAL);
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			TextView download = (TextView) dialogLayout
					.findViewById(R.id.download);
			// A negative size hides the download option and its divider; 0, the value left by a
			// failed lookup, is still offered.
			if (size >= 0) {
				String formattedSize = Utils.formatSize(
						Double.parseDouble(sizeString));
				download.setText(
						getResources().getString(R.string.download_video) + " "
								+ "(" + formattedSize + ")");
			} else {
				download.setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.divider).setVisibility(
						View.GONE);
			}

			String localSiteUrl = browsingUri;
			if ( localSiteUrl.contains("m.ustream.tv") ) {
				// Don't offer for downloading video on ustream.tv
				download.setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.divider).setVisibility(
						View.GONE);
			} else if (localSiteUrl.contains("youtube.com")) {
				// Downloading from YouTube is not supported
				download.setTextColor(getResources().getColor(R.color.my_text_light_gray));
				download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showToast(getResources().getString(R.string.youtube_not_supported));
					}
				});
			} else {
				download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Map<String, String> result = new HashMap<String, String>();
						try {
							result.put("Video_Uri_Host",
									Uri.parse(browsingUri).getHost());
							result.put("Video_Size", sizeString);
						} catch (Exception e) {
							AppLogger
									.error(VideoPlayerActivity.class,
											"Error preparing params for event logging"
													+ e);
						}
						Analytics.logEventWithParams("Tap_Download_Video",
								result);

						// Too little space dismisses the dialog with a message and starts nothing.
						if (Storage.getAvailableBytes() < requiredSize) {
							Utils.showToast(
									VideoPlayerActivity.this,
									getResources().getString(
											R.string.not_enough_storage_space),
									Toast.LENGTH_SHORT, Gravity.TOP
											| Gravity.FILL_HORIZONTAL);
							if (dialog != null) {
								dialog.dismiss();
							}
						} else {
							// Starts the same thumbnail fetch as bookmarking, then asks the
							// service for a download task.
							new ThumbnailFetcher(VideoPlayerActivity.this, globalUriCopy,
									thumbUrl, sizeString, duration).execute(new String[] { bookmarkUriCopy });

							if (getBoostService() != null) {
								try {
									// The task is sized by the service's current video size, not
									// by the size shown in the dialog.
									getBoostService().addDownloadTask(globalUri,
											personalizedUri, 
											getBoostService().getCurrentVideoSize());
								} catch (Exception e) {
									AppLogger.error(VideoPlayerActivity.class,
											"Error communicating with microcast"
													+ e);
								}
							} else {
								AppLogger
										.error(VideoPlayerActivity.class,
												"No MicroCast: Failed to add a download task for video "
														+ personalizedUri);
							}
							Utils.showToast(
											VideoPlayerActivity.this,
											getResources()
													.getString(
															R.string.video_will_be_downloaded),
											Toast.LENGTH_SHORT, Gravity.TOP
													| Gravity.FILL_HORIZONTAL);
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					}
				});
			}
			dialog.show();
		}

		// A disabled icon makes the tap a no-op once the tap is logged; otherwise playback pauses
		// before any share UI opens.
		if (v.getId() == R.id.title_8th_btn) {
			Analytics.logEvent("Tap_Facebook_Share_Video");
			final ImageView facebook = (ImageView) findViewById(R.id.title_8th_btn_img);
			if ( !facebook.isEnabled() ) {
				return;
			}
			mediaPlayer.pause();

			// Switch to portrait before sharing
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
					|| getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			// Use the share dialog only if it is available
			final boolean canUseFeedDialog = FacebookDialog.canPresentShareDialog(VideoPlayerActivity.this,
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
			// Sharing needs the browser's web view; without it nothing more happens and no message
			// is shown.
			final CustomWebView webView = BrowserActivity.getWebView();
			if (webView != null) {
				// onClick already runs on the main thread, so the runnable executes at once.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The link is the page address with two mobile hosts rewritten to their
						// desktop hosts, and a vimeo link rebuilt from the web view's personalized
						// url when it has one. A null or empty link only shows the cannot-share
						// toast.
						String link = browsingUri;
						if ( link != null && link.length() > 0) {
							if (link.contains("m.youtube.com")) {
								link = link.replace("m.youtube.com",
										"www.youtube.com");
							}
							if (link.contains("touch.dailymotion.com")) {
								link = link.replace("touch.dailymotion.com",
										"www.dailymotion.com");
							}
							if (link.contains("vimeo.com")) {
								// Check if the video is sharable on Vimeo
								if (webView.getPersonalizedUrl() != null) {
									link = "http://vimeo.com/"
											+ webView.getPersonalizedUrl();
								}
							}
							if ( canUseFeedDialog ) {
								FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(
												VideoPlayerActivity.this)
										.setLink(link);
								FacebookDialog shareDialog = builder.build();
								shareDialog.present();
							} else {
								// Use legacy method of sharing
								Intent intent = new Intent(
										VideoPlayerActivity.this,
										FacebookShareActivity.class);
								intent.putExtra(
										"shoelacewireless.videobee.ui.FacebookSahreActivity.VIDEO_LINK_TO_SHARE_EXTRA",
										link);
								intent.putExtra(
										"shoelacewireless.videobee.ui.FacebookSahreActivity.MESSAGE_TO_SHARE_EXTRA",
										getString(R.string.check_out_this_video));
								startActivity(intent);
							}
						} else {
							Utils.showToast(
									VideoPlayerActivity.this,
									getString(R.string.cannot_share_current_video),
									Toast.LENGTH_SHORT,
									Gravity.CENTER_HORIZONTAL
											| Gravity.CENTER_VERTICAL);
						}
						
					}
				});
			}
		}

		if (v.getId() == R.id.title_9th_btn) {
			Analytics.logEvent("Tap_Twitter_Share_Video");
			final ImageView twitter = (ImageView) findViewById(R.id.title_9th_btn_img);
			if ( !twitter.isEnabled() ) {
				return;
			}
			// Same disabled-icon guard, pause and link rules as the Facebook button above.
			mediaPlayer.pause();
			final CustomWebView webView = BrowserActivity.getWebView();
			if (webView != null) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String link = browsingUri;
						if ( link != null && link.length() > 0) {
							if (link.contains("m.youtube.com")) {
								link = link.replace("m.youtube.com",
										"www.youtube.com");
							}
							if (link.contains("touch.dailymotion.com")) {
								link = link.replace("touch.dailymotion.com",
										"www.dailymotion.com");
							}
							if (link.contains("vimeo.com")) {
								// Check if the video is sharable on Vimeo
								if (webView.getPersonalizedUrl() != null) {
									link = "http://vimeo.com/"
											+ webView.getPersonalizedUrl();
								}
							}

							// The sharing activity is found by listing every activity that accepts
							// a plain-text send and keeping the last one whose class name contains
							// the Twitter package name; finding none throws into the catch, which
							// shows the need-app toast.
							try {
								String twitter_class;
								Intent shareIntent = new Intent(
										Intent.ACTION_SEND);
								// This probe intent only feeds the activity query and is never
								// started.
								shareIntent.putExtra(Intent.EXTRA_TEXT, "hello");
								shareIntent.setType("text/plain");

								List<ResolveInfo> resInfo = getPackageManager()
										.queryIntentActivities(shareIntent, 0);
								twitter_class = ""; // If there will be nothing,
													// it is not possible to
													// find a Twitter activity
													// in this phone
								for (int i = 0; i < resInfo.size(); i++) {
									// Look for the Twitter app among the
									// listed apps
									ResolveInfo ri = resInfo.get(i);
									if (ri.activityInfo.name
											.contains("com.twitter.android")) {
										twitter_class = ri.activityInfo.name;
										AppLogger
												.error(VideoPlayerActivity.class,
														"Found twitter class = "
																+ twitter_class);
									}
								}
								if (twitter_class.length() == 0) {
									throw new Exception(
											"Twitter class not found");
								}
								Intent twitterIntent = new Intent();
								twitterIntent.setAction(Intent.ACTION_SEND);
								twitterIntent.setType("text/plain");
								twitterIntent.setClassName("com.twitter.android",
										twitter_class);
								// The shared text is the link followed by a fixed hashtag.
								twitterIntent.putExtra(Intent.EXTRA_TEXT, link
										+ " #videobee");
								startActivity(twitterIntent);
							} catch (Exception e) {
								AppLogger.error(VideoPlayerActivity.class,
										"Twitter post exception: "
												+ e.getMessage());
								String msg = getString(R.string.need_twitter_app);
								Utils.showToast(
										VideoPlayerActivity.this, msg,
										Toast.LENGTH_SHORT, Gravity.TOP
												| Gravity.FILL_HORIZONTAL);
							}
						} else {
							Utils.showToast(
									VideoPlayerActivity.this,
									getString(R.string.cannot_share_current_video),
									Toast.LENGTH_SHORT,
									Gravity.CENTER_HORIZONTAL
											| Gravity.CENTER_VERTICAL);
						}
					}
				});
			}
		}

		// Checks run in order: the excluded host, then group membership, then an enabled share
		// icon and a bound service; only when all pass is shareVideo called, with failures logged.
		if (v.getId() == R.id.title_10th_btn) {
			Analytics.logEvent("Tap_Share_Local_Share_Video");
			if ( globalUri.toString().contains("ustream.tv") ) {
				Utils.showToast(VideoPlayerActivity.this,
						getString(R.string.not_support_share_ustream),
						Toast.LENGTH_SHORT,
						Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			} else {
				if ( !isInGroup() ) {
					Utils.showToast(VideoPlayerActivity.this,
							getString(R.string.must_be_in_a_group_to_share_video),
							Toast.LENGTH_SHORT,
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				} else {
					if ( shareButtonImage.isEnabled() && getBoostService() != null ) {
						try {
							getBoostService().shareVideo(this.globalUri.toString(), true);
						} catch (Exception e) {
							AppLogger.logException(VideoPlayerActivity.class,
									"Error while communicating with microcast", e);
						}
					}
				}
			}
		}
		
		// The failure layout's retry button and the HLS refresh icon restart playback the same
		// way.
		if (v.getId() == R.id.retry_button || v.getId() == R.id.refresh_image ) {
			retryPlayback();
		}
	}

	/**
	 * Regular life cycle methods
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_player);

		// Bind UI components to its instances on this activity
		failedLayout = findViewById(R.id.failed_layout);
		progressLayout = findViewById(R.id.progress_layout);
		statusBar = (LinearLayout) findViewById(R.id.videoStatusBar);
		mediaController = (VideoControls) findViewById(R.id.media_controller);

		// Attach listeners for control views so that users can use controls of
		// the custom control of the media player
		findViewById(R.id.title_6th_btn).setOnClickListener(this);
		findViewById(R.id.title_6th_btn).setOnTouchListener(this);
		// The rotate icon follows the browser's rotation direction, which also picks the landscape
		// side in onClick.
		if ( BrowserActivity.isRotationLeft() ) {
			((ImageView)findViewById(R.id.title_6th_btn_img)).setImageResource(R.drawable.ic_rotate_left);
		} else {
			((ImageView)findViewById(R.id.title_6th_btn_img)).setImageResource(R.drawable.ic_rotate);
		}
		
		findViewById(R.id.title_7th_btn).setOnClickListener(this);
		findViewById(R.id.title_7th_btn).setOnTouchListener(this);
		findViewById(R.id.title_8th_btn).setOnClickListener(this);
		findViewById(R.id.title_8th_btn).setOnTouchListener(this);
		findViewById(R.id.title_9th_btn).setOnClickListener(this);
		findViewById(R.id.title_9th_btn).setOnTouchListener(this);
		findViewById(R.id.title_10th_btn).setOnClickListener(this);
		findViewById(R.id.title_10th_btn).setOnTouchListener(this);

		// Retry button interactions
		findViewById(R.id.retry_button).setOnClickListener(this);

		// Video surface interactions
		videoSurface = (VideoSurface) findViewById(R.id.surface);
		videoSurface.requestFocus();
		videoSurface.setOnClickListener(this);

		playImage = (ImageView) findViewById(R.id.play_image);
		playImage.setOnClickListener(this);
		// Set callback for refreshing if the URI is m3u8
		findViewById(R.id.refresh_image).setOnClickListener(this);
		
		// Progress bar
		progressBar = (VideoProgressBar) findViewById(R.id.position);
		progressBar.setPositionView((TextView) findViewById(R.id.position_text));
		progressBar
				.setDurationView((TextView) findViewById(R.id.duration_text));
		// To allow update UI of download statistics
		progressBar.setWifiDown((TextView) findViewById(R.id.title_1st_btn_dsc_1));
		progressBar.setCellularDown((TextView) findViewById(R.id.title_2nd_btn_dsc_1));
		progressBar.setBluetoothDown((TextView) findViewById(R.id.title_3rd_btn_dsc_1));

		// This listener starts the seek relay that the buffering listeners and onSeekComplete
		// finish.
		progressBar.setOnSeekBarChangeListener(seekListener);

		// The view showing the statistics of the quality of boosting
		statisticsView = findViewById(R.id.statistics);
		
		// Take global uri and personalized uri for this activity
		if (getIntent().hasExtra(
				"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA")) {
			this.globalUri = (String) getIntent().getExtras().get(
					"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA");
		} else {
			// Falls back to the empty string, so later string checks on globalUri still run.
			this.globalUri = "";
			AppLogger.error(VideoPlayerActivity.class,
					"Error: There is no globalUri provided");
		}
		if (getIntent().hasExtra(
				"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA")) {
			// Without this extra personalizedUri stays null and startDownload only logs.
			this.personalizedUri = (String) getIntent().getExtras().get(
					"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA");
		}
		if (getIntent().hasExtra(
				"shoelacewireless.videobee.VideoPlayerActivity.VIDEO_BROWSING_URI")) {
			this.browsingUri = (String) getIntent().getExtras().get(
					"shoelacewireless.videobee.VideoPlayerActivity.VIDEO_BROWSING_URI");
		} else {
			// Without a browsing uri, take it from the web view once prepared
			this.browsingUri = "shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.FROM_WEB_VIEW";
		}
		
		progressBar.setUri(globalUri);

		joinAfterBoosting = false;
		// Only the presence of this extra and the storage extra below is tested; their values are
		// never read.
		if (getIntent().hasExtra(
				"shoelacewireless.videobee.VideoPlayerActivity.JOIN_AFTER_BOOSTING_EXTRA")) {
			joinAfterBoosting = true;
		}
		
		playedFromStorage = false;
		if (getIntent().hasExtra(
				"shoelacewireless.videobee.VideoPlayerActivity.PLAYED_FROM_INTERNAL_STORAGE")) {
			playedFromStorage = true;
		}
		
		// All four social buttons start disabled; onPrepared and updateGroupUi enable them once
		// the video is ready.
		ImageView heart = (ImageView) findViewById(R.id.title_7th_btn_img);
		heart.setEnabled(false);
		heart.setImageResource(R.drawable.ic_heart_disabled);
		ImageView facebook = (ImageView) findViewById(R.id.title_8th_btn_img);
		facebook.setEnabled(false);
		facebook.setImageResource(R.drawable.ic_facebook_disabled);
		ImageView twitter = (ImageView) findViewById(R.id.title_9th_btn_img);
		twitter.setEnabled(false);
		twitter.setImageResource(R.drawable.ic_twitter_disabled);
		this.shareButtonImage = (ImageView) findViewById(R.id.title_10th_btn_img);
		this.shareButtonImage.setEnabled(false);
		this.shareButtonImage.setImageResource(R.drawable.ic_share_disabled);

		// Start the download if the service is already available
		if (getBoostService() != null) {
			startDownload();
		}

		// Initializing MediaPlayer
		synchronized (preparingLock) {
			isPreparing = false;
			preparingLock.notifyAll();
		}
		// From API 14 the player is prepared here when the service is already bound; older
		// platforms prepare in onResume instead.
		if ( android.os.Build.VERSION.SDK_INT >= 14 && getBoostService() != null ) { 
			prepareMediaPlayer();
		}

		// Review
		this.findViewById(R.id.prompt_review_dismiss).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of the three prompt buttons hides the statistics view; dismiss and accept
				// also log the current statistics.
				Analytics.logEventWithParams("Tap_Dismiss_Review_VideoBee",
						getStatistics());
				findViewById(R.id.statistics).setVisibility(View.GONE);
			}
		});
		
		this.findViewById(R.id.prompt_review_accept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEventWithParams("Tap_Accept_Review_VideoBee",
						getStatistics());
				// Store the information that users have accepted to give out reviews
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this);
			    SharedPreferences.Editor editor = prefs.edit();
			    // Once stored, later boosted completions show the OK prompt instead of the review
			    // prompt.
			    editor.putBoolean("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GIVE_REVIEW_ACCEPTED", true);
			    editor.apply();
				Intent intent = new Intent();
				intent.setData(Uri.parse(getString(R.string.update_url)));
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				showToast(getString(R.string.help_videobee_with_5stars));
				findViewById(R.id.statistics).setVisibility(View.GONE);
			}
		});
		this.findViewById(R.id.prompt_ok_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.statistics).setVisibility(View.GONE);
			}
		});

		// Wake lock held while the activity is resumed
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The screen-bright level keeps the display fully lit while the lock is held.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"VideoPlayerActivity");
	}

	@Override
	protected void onDestroy() {
		// Stop caching the video
		stopCaching();

		// Release the media player in the background
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
		});
		t.setName("Release Media Player Thread");
		t.start();

		// The surface drops its player right away while the release finishes on the background
		// thread.
		videoSurface.setMediaPlayer(null);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Both uris come from the new intent's extras; they replace the fields only after any
		// preparation in flight has finished.
		String newGlobalUri = (String) intent.getExtras().get(
				"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA");
		String newPersonalizedUri = (String) intent.getExtras().get(
				"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA");

		// Do nothing if this is the same video
		if (!this.globalUri.equals(newGlobalUri)) {
			// If the video player is in preparing state we will wait for it to
			// be processed, on a thread of its own, because onPrepared runs on this one.
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (preparingLock) {
						if (isPreparing) {
							try {
								// Waits at most 5 s; the notifyAll in onPrepared ends it early. If
								// preparation is still running after that, the new intent is
								// dropped.
								preparingLock.wait(5000);
							} catch (InterruptedException e) {
								AppLogger.error(VideoPlayerActivity.class,
										"Interrupted while waiting to process new Intent");
							}
						}
					}

					if (isPreparing) {
						// Time out while waiting for mediaplayer to be prepared.
						AppLogger
								.error(VideoPlayerActivity.class,
										"Skipped new Intent due to Media Player is still preparing (TIME_OUT while waiting)");
					} else { // should restart the player
						// The fields are set on this background thread; one second later
						// retryPlayback runs on the main looper and prepares with them.
						globalUri = newGlobalUri;
						personalizedUri = newPersonalizedUri;
						// Restart the player after a 1-second delay
						Handler handler = new Handler(getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								retryPlayback();
							}
						}, 1000);
					}
				}
			}).start();
		}
	}

	@Override
	protected void onPause() {
		AppLogger.error(VideoPlayerActivity.class, "Pausing video player activity");
		// Receivers registered in onResume are removed first, so no retry or mode redraw runs
		// while paused.
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(hlsStallReceiver);

		// elapsedRealtime keeps the 2 s check independent of wall-clock changes.
		lastPauseTime = SystemClock.elapsedRealtime();

		// Hide the service web view
		serviceWebView.setVisibility(View.GONE);
		serviceWebView = null;

		// Pause the player manually here
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		Analytics.endTimedEvent("Video_Player_Activity");
		// Statistics are logged on every pause with the rates measured so far.
		Analytics.logEventWithParams("Video_Activity_Pause", getStatistics());
		wakeLock.release();
		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		
		AppLogger.error(VideoPlayerActivity.class, "Resuming video player activity");
		// On older platforms the player is prepared on resume
		if ( android.os.Build.VERSION.SDK_INT < 14 && getBoostService() != null ) { 
			prepareMediaPlayer();
		}
		
		// Looked up again on each resume because onPause clears it.
		serviceWebView = (WebView) findViewById(R.id.service_webview);
		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Any completion summary from earlier is hidden on return.
		statisticsView.setVisibility(View.GONE);
		updatePlaybackControls();

		final boolean isWifiConnected = NetworkUtils
				.isWifiConnected(VideoPlayerActivity.this);

		synchronized (downloadLock) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Get preferred downloading sources
			boolean activatedWifi = preferences.getBoolean(
					"pref_download_wifi", false);
			// Defaults depend on the network: without Wi-Fi an unset cellular preference counts as
			// on, and with Wi-Fi an unset smart dual preference does. Example: on Wi-Fi with
			// nothing stored, cellular defaults to false and smart dual to true, so smart dual is
			// chosen below.
			boolean activatedCellular = preferences.getBoolean(
					"pref_download_cellular", !isWifiConnected);
			boolean activatedDual = preferences.getBoolean(
					"pref_download_dual", false);
			boolean activatedSmartDual = preferences.getBoolean(
					"pref_smart_download_dual", (isWifiConnected));
			boolean activatedNone = preferences.getBoolean(
					"pref_download_none", false);
			
			// The first true flag in the order cellular, Wi-Fi, dual, smart dual, none wins; if
			// all are false downloadMode keeps its previous value.
			if (activatedCellular) {
				setDownloadMode("pref_download_cellular");
			} else if (activatedWifi) {
				setDownloadMode("pref_download_wifi");
			} else if (activatedDual) {
				setDownloadMode("pref_download_dual");
			} else if (activatedSmartDual) {
				setDownloadMode("pref_smart_download_dual");
			} else if ( activatedNone ) {
				setDownloadMode("pref_download_none");
			}
		}
		
		// Show media control
		showControls();
		
		Analytics.logTimedEvent("Video_Player_Activity", true);
		wakeLock.acquire();
		
		// The HLS stall receiver listens for the service's stall broadcast action; both receivers
		// are unregistered in onPause.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("shoelacewireless.videobee.BoostService.HLS_STALLING_DETECTED");
		registerReceiver(hlsStallReceiver, intentFilter);
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar sb) {
			// Progress is read as thousandths of the duration. Example: progress 250 on a 120000
			// ms video gives seekPosition 30000. A playing video is paused first and
			// BufferingSeekListener performs the seek; a paused one resumes updates and seeks at
			// once, and onSeekComplete then only refreshes the controls.
			double fractionPosition = 1.0 * sb.getProgress() / 1000;
			seekPosition = (int) (duration * (fractionPosition));
			if (mediaPlayer.isPlaying()) {
				resumeAfterSeek.set(true);
				mediaPlayer.pause();
			} else {
				progressBar.resumeAutoUpdate();
				mediaPlayer.seekTo(seekPosition);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Auto-updates stop while the thumb is dragged; they resume in onStopTrackingTouch or,
			// after seeking a playing video, in BufferingStartListener.
			progressBar.pauseAutoUpdate();
		}

		// Progress is read only when the drag ends, so changes during it are ignored.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean isByUser) {
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down and move give a button its pressed look; any other action, including up and cancel,
		// restores the normal look.
		int darkGrayTransparent = this.getResources().getColor(R.color.my_title_dark_gray_transparent);
		int white = this.getResources().getColor(R.color.white);
		int blackTransparent = this.getResources().getColor(R.color.black_transparent);
		int icsBlue = this.getResources().getColor(R.color.ics_blue);
		
		if (v.getId() == R.id.title_6th_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_6th_btn).setBackgroundColor(
						blackTransparent);
				((TextView) findViewById(R.id.title_6th_btn_text)).setTextColor(icsBlue);
				if ( BrowserActivity.isRotationLeft() ) {
					((ImageView) findViewById(R.id.title_6th_btn_img))
						.setImageResource(R.drawable.ic_rotate_left_active);
				} else {
					((ImageView) findViewById(R.id.title_6th_btn_img))
						.setImageResource(R.drawable.ic_rotate_active);	
				}
			} else {
				findViewById(R.id.title_6th_btn).setBackgroundColor(
						darkGrayTransparent);
				((TextView) findViewById(R.id.title_6th_btn_text)).setTextColor(white);
				if ( BrowserActivity.isRotationLeft() ) {
					((ImageView) findViewById(R.id.title_6th_btn_img)).setImageResource(R.drawable.ic_rotate_left);
				} else {
					((ImageView) findViewById(R.id.title_6th_btn_img)).setImageResource(R.drawable.ic_rotate);
				}
			}
		}
		if (v.getId() == R.id.title_7th_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_7th_btn).setBackgroundColor(
						blackTransparent);
				((TextView) findViewById(R.id.title_7th_btn_text)).setTextColor(icsBlue);
				((ImageView) findViewById(R.id.title_7th_btn_img)).setImageResource(R.drawable.ic_heart_red);
			} else {
				// On release the heart icon follows its enabled state, so a disabled button does
				// not stay red after the press.
				findViewById(R.id.title_7th_btn).setBackgroundColor(
						darkGrayTransparent);
				((TextView) findViewById(R.id.title_7th_btn_text)).setTextColor(white);
				ImageView img = ((ImageView) findViewById(R.id.title_7th_btn_img));
				if ( img.isEnabled() ) {
					img.setImageResource(R.drawable.ic_heart);
				} else {
					img.setImageResource(R.drawable.ic_heart_disabled);
				}
			}
		}
		if (v.getId() == R.id.title_8th_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_8th_btn).setBackgroundColor(
						blackTransparent);
				((TextView) findViewById(R.id.title_8th_btn_text)).setTextColor(icsBlue);
				((ImageView) findViewById(R.id.title_8th_btn_img)).setImageResource(R.drawable.ic_facebook_active);
			} else {
				findViewById(R.id.title_8th_btn).setBackgroundColor(
						darkGrayTransparent);
				((TextView) findViewById(R.id.title_8th_btn_text)).setTextColor(white);
				ImageView img = ((ImageView) findViewById(R.id.title_8th_btn_img));
				if ( img.isEnabled() ) {
					img.setImageResource(R.drawable.ic_facebook);
				} else {
					img.setImageResource(R.drawable.ic_facebook_disabled);
				}
			}
		}
		if (v.getId() == R.id.title_9th_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_9th_btn).setBackgroundColor(
						blackTransparent);
				((TextView) findViewById(R.id.title_9th_btn_text)).setTextColor(icsBlue);
				((ImageView) findViewById(R.id.title_9th_btn_img)).setImageResource(R.drawable.ic_twitter_active);	
			} else {
				findViewById(R.id.title_9th_btn).setBackgroundColor(
						darkGrayTransparent);
				((TextView) findViewById(R.id.title_9th_btn_text)).setTextColor(white);
				// If twitter app is not available, disable this button
				try {
					if (getPackageManager().getLaunchIntentForPackage(
							"com.twitter.android") != null
							|| getPackageManager().getLaunchIntentForPackage(
									"com.twitter.android") != null) {
						ImageView img = ((ImageView) findViewById(R.id.title_9th_btn_img));
						if ( img.isEnabled() ) {
							img.setImageResource(R.drawable.ic_twitter);
						} else {
							img.setImageResource(R.drawable.ic_twitter_disabled);
						}
					} else {
						((ImageView) findViewById(R.id.title_9th_btn_img)).setImageResource(R.drawable.ic_twitter_disabled);
					}
				} catch (Exception e) {
					((ImageView) findViewById(R.id.title_9th_btn_img)).setImageResource(R.drawable.ic_twitter_disabled);
				}
			}
		}
		if (v.getId() == R.id.title_10th_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.title_10th_btn).setBackgroundColor(
						blackTransparent);
				((TextView) findViewById(R.id.title_10th_btn_text)).setTextColor(icsBlue);
				((ImageView) findViewById(R.id.title_10th_btn_img)).setImageResource(R.drawable.ic_share_active);	
			} else {
				findViewById(R.id.title_10th_btn).setBackgroundColor(
						darkGrayTransparent);
				((TextView) findViewById(R.id.title_10th_btn_text)).setTextColor(white);
				// Outside a group the share icon shows disabled whatever its enabled state.
				if ( isInGroup() ) {
					ImageView img = ((ImageView) findViewById(R.id.title_10th_btn_img));
					if ( img.isEnabled() ) {
						img.setImageResource(R.drawable.ic_share);	
					} else {
						img.setImageResource(R.drawable.ic_share_disabled);	
					}
				} else {
					((ImageView) findViewById(R.id.title_10th_btn_img)).setImageResource(R.drawable.ic_share_disabled);
				}
			}
		}
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still fires.
		return false;
	}
}
