/*
 * Applies one snapshot of a video's download state to the views of a list row. The caller gathers
 * every value up front, passes it to the constructor and posts the object to the main thread,
 * because run() writes straight to the row's views. run() first works out which network the saved
 * download preference makes active. It then writes the percent, byte counts and the three speeds,
 * colors the speed labels by theme and active network, and finally decides which panels are
 * visible.
 */
package sw.videob.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import sw.videob.R;
import sw.videob.util.NetworkUtils;
import sw.videob.util.Utils;

/**
 * Each instance carries one refresh, and its values are fixed at construction, so a later change
 * in the service cannot alter a refresh that is already queued.
 */
final class DownloadStatsUpdater implements Runnable {

	private MyVideosActivity activity;
	private final ViewHolder holder;
	private final boolean showProgress;
	/**
	 * Share of the download that is done, computed by the caller as downloaded bytes over total
	 * bytes; run() treats exactly 1.0 as finished.
	 */
	private final double fraction;
	private final long bytesDone;
	private final long bytesTotal;
	private final double wifiSpeed;
	private final double mobileSpeed;
	private final double groupSpeed;
	/**
	 * URI of the row's video; it is compared with activeUri to decide whether this row is the one
	 * downloading now.
	 */
	private final String currentUri;
	private final String activeUri;
	/**
	 * Only affects the color of the group speed label, not its text or visibility.
	 */
	private final boolean groupActive;
	
	DownloadStatsUpdater(MyVideosActivity activity, ViewHolder holder, double fraction, long bytesDone, long bytesTotal, double wifiSpeed, double mobileSpeed, double groupSpeed, boolean groupActive, String currentUri, String activeUri, boolean showProgress){
		this.activity = activity;
		this.holder = holder;
		this.fraction = fraction;
		this.bytesDone = bytesDone;
		this.bytesTotal = bytesTotal;
		this.wifiSpeed = wifiSpeed;
		this.mobileSpeed = mobileSpeed;
		this.groupSpeed = groupSpeed;
		this.groupActive = groupActive;
		this.currentUri = currentUri;
		this.activeUri = activeUri;
		this.showProgress = showProgress;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		// The link state sets the preference defaults: with nothing stored, a Wi-Fi user defaults
		// to the Wi-Fi option and anyone else defaults to cellular.
		boolean wifiConnected = NetworkUtils.isWifiConnected(activity); 
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean downloadWifi = sharedPreferences.getBoolean("pref_download_wifi", wifiConnected);
		boolean downloadMobile = sharedPreferences.getBoolean("pref_download_cellular", !wifiConnected);
		boolean downloadDual = sharedPreferences.getBoolean("pref_download_dual", false);
		sharedPreferences.getBoolean("pref_download_none", false);
		String downloadPref;
		// The order of priority is cellular, then Wi-Fi, then dual, then none, and Wi-Fi and dual
		// fall back to cellular when Wi-Fi is down. Example: with nothing stored and Wi-Fi
		// connected, downloadWifi is true and downloadMobile is false, so the Wi-Fi option is
		// chosen; with Wi-Fi down, the cellular default is true and wins.
		if(downloadMobile)
			downloadPref = "pref_download_cellular";
		else if(downloadWifi)
			downloadPref = wifiConnected ? "pref_download_wifi" : "pref_download_cellular";
		else if(downloadDual)
			downloadPref = wifiConnected ? "pref_download_dual" : "pref_download_cellular";
		else
			downloadPref = "pref_download_none";
		
		holder.progressBar.setMax(100);
		// Both casts truncate, so a fraction of 0.456 shows as 45 on the bar and in the text.
		holder.progressBar.setProgress((int)(fraction * 100));
		holder.downloadPercent.setText((int)(fraction * 100) + "%");
		holder.downloadBytes.setText(" (" + Utils.formatSize(bytesDone) + "/" + Utils.formatSize(bytesTotal) + ")");
		holder.wifiSpeed.setText(activity.getResources().getString(R.string.wifi_speed) + ":\n" + Utils.formatBitrate(wifiSpeed));
		holder.mobileSpeed.setText(activity.getResources().getString(R.string.mobile_speed) + ":\n" + Utils.formatBitrate(mobileSpeed));
		holder.groupSpeed.setText(activity.getResources().getString(R.string.group_speed) + ":\n" + Utils.formatBitrate(groupSpeed));
		//Set correct colors for speed texts
		if(BrowserActivity.getCurrentTheme() == 0){
			if(downloadPref.equals("pref_download_cellular")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_text));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_subtext));
			}
			else if(downloadPref.equals("pref_download_wifi")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_subtext));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_text));
			}
			else if(downloadPref.equals("pref_download_dual")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_text));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_text));
			}
			else if(downloadPref.equals("pref_download_none")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_subtext));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_subtext));
			}
			if(this.groupActive)
				holder.groupSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_text));
			else
				holder.groupSpeed.setTextColor(activity.getResources().getColor(R.drawable.list_item_subtext));
		}
		else {
			if(downloadPref.equals("pref_download_cellular")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.color.white));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.color.my_text_light_gray));
			}
			else if(downloadPref.equals("pref_download_wifi")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.color.my_text_light_gray));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.color.white));
			}
			else if(downloadPref.equals("pref_download_dual")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.color.white));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.color.white));
			}
			else if(downloadPref.equals("pref_download_none")){
				holder.mobileSpeed.setTextColor(activity.getResources().getColor(R.color.my_text_light_gray));
				holder.wifiSpeed.setTextColor(activity.getResources().getColor(R.color.my_text_light_gray));
			}
			if(this.groupActive)
				holder.groupSpeed.setTextColor(activity.getResources().getColor(R.color.white));
			else
				holder.groupSpeed.setTextColor(activity.getResources().getColor(R.color.my_text_light_gray));
		}
		//Speed panel is shown only for the video that is currently downloading
		if(this.currentUri != null && this.activeUri != null && this.activeUri.equals(this.currentUri)){
			holder.speedPanel.setVisibility(View.VISIBLE);
			holder.wheel.setProgress(this.fraction);
		}
		else {
			holder.speedPanel.setVisibility(View.GONE);
			// A row that is not downloading shows an empty wheel unless its fraction is exactly
			// 1.0, in which case the wheel shows full.
			if(this.fraction != 1)
				holder.wheel.setProgress(0.0);	
			else 
				holder.wheel.setProgress(1.0);
		}
		//Download panel usually hidden
		holder.downloadPanel.setVisibility(View.GONE);
		//Show download panel only if show progress 
		if(this.showProgress)
			holder.downloadPanel.setVisibility(View.VISIBLE);
	}
}
