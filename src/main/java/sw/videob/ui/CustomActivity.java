package sw.videob.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import sw.videob.BoostService;
import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;
import sw.videob.ui.videoplayer.VideoPlayerActivity;
import sw.videob.util.Utils;

/**
 * Intercept the BoostService life cycle events and the global broadcast it send
 * out share the handling across subclasses
 */
public class CustomActivity extends SherlockActivity {
	public static boolean sStarted = false;
	
	private BroadcastReceiver intentReceiver = new CustomActivity$1(this);
	RemoteBoostService boostService;
	private ServiceConnection serviceConnection = new CustomActivity$3(this);
	Handler uiHandler;
	
	Runnable restartServiceTask = new CustomActivity$2(this);
	
	protected void onServiceUnbound() {
		// Left this for overriding in sub-classes
	}

	protected void onServiceBound() {
		// Left this for overriding in sub-classes
	}

	public final RemoteBoostService getBoostService() {
		return boostService;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInitializer.cleanUp(this);
		uiHandler = new Handler();
		bindService(new Intent(this, BoostService.class), serviceConnection, BIND_AUTO_CREATE);
 	}
	
	@Override
	protected void onDestroy() {
		uiHandler.removeCallbacks(restartServiceTask);
		unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(intentReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.shoelacewireless.videobee.VideoProxyService.SHOW_URL_INTENT");
		filter.addAction("shoelacewireless.videobee.VideoProxyService.ACCEPT_SLAVE_INTENT");
		filter.addAction("shoelacewireless.videobee.VideoProxyService.CONNECTIONS_CHANGED_INTENT");
		filter.addAction("shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT");
		registerReceiver(intentReceiver, filter);
		Analytics.startFacebookSession(this);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
        Analytics.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        Analytics.endSession(this);
	}
	
	protected void notifyConnectionChanged(final String nickname, final int event) {
		if (event == 0) {
			showToast(String.format(getString(R.string.toast_connected_to), nickname));
		} else if (event == 1) {
			showToast(String.format(getString(R.string.toast_disconnected_from), nickname));
		}
	}
	
	protected void showBoostingToast() {
		showToast(getString(R.string.boosting_a_peer));
	}
	
	protected void showEventToast(final String text, final int duration) {
		Utils.showToast(this, text, duration, 55);
	}
	
	public void showToast(final String toast) {
		Utils.showToast(this, toast, Toast.LENGTH_LONG, 55);
	}
	
	protected final void showAcceptSlaveDialog(final String slaveAddress, final String slaveName) {
		final LayoutInflater inflater = getLayoutInflater();
		final int apiVersion = Build.VERSION.SDK_INT;
		View layout = null;
		if (apiVersion < 14) {
			layout = inflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
		} else {
			layout = inflater.inflate(R.layout.dialog_confirmation, null);
		}
		
		TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
		TextView infoView = (TextView) layout.findViewById(R.id.dialog_info);
		titleView.setText(getString(R.string.request));
		infoView.setText(String.format(getString(R.string.accept_slave), slaveName));
		
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialog_title);
		dialogTitle.setText(R.string.accept_slave_title);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
		builder.setCancelable(false)
		.setPositiveButton(R.string.yes, new CustomActivity$4(this, slaveAddress))
		.setNegativeButton(R.string.no, new CustomActivity$5(this, slaveAddress));

		final AlertDialog acceptServantDialog = builder.create();
		acceptServantDialog.setView(layout, 0, 0, 0, 0);
		acceptServantDialog.show();
	}
	
	protected final void showAcceptPageDialog(final String name, final String sharedText) {
		try {
			if (boostService != null) {
				final LayoutInflater inflater = getLayoutInflater();
				final int apiVersion = Build.VERSION.SDK_INT;
				View layout = null;
				if (apiVersion < 14) {
					layout = inflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
				} else {
					layout = inflater.inflate(R.layout.dialog_confirmation, null);
				}
				
				TextView title = (TextView) layout.findViewById(R.id.dialog_title);
				TextView infoView = (TextView) layout.findViewById(R.id.dialog_info);
				title.setText(getString(R.string.request));
				infoView.setText(String.format(getString(R.string.accept_webpage_dialog), name));
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
				builder.setCancelable(false)
				.setPositiveButton(R.string.yes, new CustomActivity$6(this, sharedText))
				.setNegativeButton(R.string.no, new CustomActivity$7(this));

				final AlertDialog acceptPageDialog = builder.create();
				acceptPageDialog.setView(layout, 0, 0, 0, 0);
				acceptPageDialog.show();
			}
		} catch (Exception e) {
			AppLogger.logException(VideoPlayerActivity.class, "Error while communicating with microcast", e);
		}
	}
	
	protected void showAcceptVideoDialog(final String name, final String globalUri) {
		if (boostService != null) {
			try {
				final LayoutInflater inflater = getLayoutInflater();
				final int apiVersion = Build.VERSION.SDK_INT;
				View layout = null;
				if (apiVersion < 14) {
					layout = inflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
				} else {
					layout = inflater.inflate(R.layout.dialog_confirmation, null);
				}
				
				TextView title = (TextView) layout.findViewById(R.id.dialog_title);
				TextView infoView = (TextView) layout.findViewById(R.id.dialog_info);
				title.setText(getString(R.string.request));
				infoView.setText(String.format(getString(R.string.accept_video_dialog), name));
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
				builder.setCancelable(false)
				.setPositiveButton(R.string.yes, new CustomActivity$8(this, globalUri))
				.setNegativeButton(R.string.no, new CustomActivity$9(this));

				final AlertDialog acceptVideoDialog = builder.create();
				acceptVideoDialog.setView(layout, 0, 0, 0, 0);
				acceptVideoDialog.show();
			} catch (Exception e) {
				AppLogger.logException(VideoPlayerActivity.class, "Error while communicating with microcast", e);
			}
		}
	}
}
