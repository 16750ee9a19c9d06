/*
 * Base activity that keeps a binding to BoostService and turns the service's broadcasts into
 * toasts and confirmation dialogs that subclasses share. onCreate binds the service.
 * BoostServiceConnection then stores the remote interface in boostService and calls the
 * onServiceBound and onServiceUnbound hooks; after a disconnect it schedules RestartServiceTask
 * one second later to start the service again. Between onResume and onPause,
 * ServiceBroadcastReceiver routes each of four actions to a toast or to one of the accept dialogs,
 * whose button listeners call back into boostService or launch the browser or the video player.
 * onDestroy cancels any pending restart and unbinds.
 */
package sw.videob.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import sw.videob.BoostService;
import sw.videob.BoostServiceStub;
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
	
	/**
	 * Registered only between onResume and onPause, so broadcasts that arrive while the activity
	 * is not in the foreground are not handled here.
	 */
	private BroadcastReceiver intentReceiver = new ServiceBroadcastReceiver(this);
	/**
	 * Set by BoostServiceConnection on connect and reset to null on disconnect. It is null before
	 * the first connection, so the page and video dialogs and the slave button listeners check it
	 * before use.
	 */
	RemoteBoostService boostService;
	private ServiceConnection serviceConnection = new BoostServiceConnection(this);
	/**
	 * Created in onCreate and used only to delay the service restart; it must exist before any
	 * disconnect callback posts to it.
	 */
	Handler uiHandler;
	
	/**
	 * Posted by BoostServiceConnection 1000 ms after a disconnect and removed again in onDestroy.
	 */
	Runnable restartServiceTask = new RestartServiceTask(this);
	
	/**
	 * Hook run right after boostService has been reset to null, before the restart is scheduled.
	 */
	protected void onServiceUnbound() {
		// Left this for overriding in sub-classes
	}

	/**
	 * Hook run right after boostService has been set, so overrides can use getBoostService()
	 * without a null check.
	 */
	protected void onServiceBound() {
		// Left this for overriding in sub-classes
	}

	/**
	 * Returns null whenever no connection is active; callers must check.
	 */
	public final RemoteBoostService getBoostService() {
		return boostService;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInitializer.cleanUp(this);
		uiHandler = new Handler();
		// The bind completes asynchronously through serviceConnection, so boostService is still
		// null when onCreate returns. BIND_AUTO_CREATE creates the service if it is not running.
		bindService(new Intent(this, BoostService.class), serviceConnection, BIND_AUTO_CREATE);
 	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending restart first keeps a disconnect that happened just before
		// destruction from starting the service after this activity is gone.
		uiHandler.removeCallbacks(restartServiceTask);
		unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Pairs with the registerReceiver in onResume; unregistering a receiver that is not
		// registered throws, so the two must stay in matching lifecycle callbacks.
		unregisterReceiver(intentReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// One filter covers all four actions that ServiceBroadcastReceiver dispatches on; an
		// action added there must also be added here, or it is never delivered.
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
	
	/**
	 * Event 0 gives the connected toast, event 1 the disconnected toast, and any other value shows
	 * nothing. For example, nickname "tablet" with event 1 formats toast_disconnected_from with
	 * "tablet".
	 */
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
	
	/**
	 * Unlike showToast, the caller chooses the duration; both place the toast at the top,
	 * stretched across the width.
	 */
	protected void showEventToast(final String text, final int duration) {
		Utils.showToast(this, text, duration, Gravity.TOP | Gravity.FILL_HORIZONTAL);
	}
	
	public void showToast(final String toast) {
		Utils.showToast(this, toast, Toast.LENGTH_LONG, Gravity.TOP | Gravity.FILL_HORIZONTAL);
	}
	
	/**
	 * Shown even when no service is bound; the Yes and No listeners check boostService at click
	 * time instead.
	 */
	protected final void showAcceptSlaveDialog(final String slaveAddress, final String slaveName) {
		final LayoutInflater inflater = getLayoutInflater();
		final int apiVersion = Build.VERSION.SDK_INT;
		View layout = null;
		// Below API 14 the layout without rounded corners is used; the page and video dialogs make
		// the same choice.
		if (apiVersion < 14) {
			layout = inflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
		} else {
			layout = inflater.inflate(R.layout.dialog_confirmation, null);
		}
		
		TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
		TextView infoView = (TextView) layout.findViewById(R.id.dialog_info);
		titleView.setText(getString(R.string.request));
		infoView.setText(String.format(getString(R.string.accept_slave), slaveName));
		
		// Looks up the same dialog_title view as titleView, so the request title set above is
		// replaced and the dialog shows accept_slave_title.
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialog_title);
		dialogTitle.setText(R.string.accept_slave_title);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
		// Not cancelable, so the dialog closes only through Yes or No. Both listeners carry
		// slaveAddress so the service knows which device the answer is for.
		builder.setCancelable(false)
		.setPositiveButton(R.string.yes, new AcceptSlaveListener(this, slaveAddress))
		.setNegativeButton(R.string.no, new RefuseSlaveListener(this, slaveAddress));

		final AlertDialog acceptServantDialog = builder.create();
		// Zero spacing lets the inflated layout fill the dialog body without extra padding.
		acceptServantDialog.setView(layout, 0, 0, 0, 0);
		acceptServantDialog.show();
	}
	
	protected final void showAcceptPageDialog(final String name, final String sharedText) {
		try {
			// With no bound service the dialog is not shown and the shared page is dropped; any
			// exception while building the dialog is logged rather than thrown.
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
				.setPositiveButton(R.string.yes, new AcceptPageListener(this, sharedText))
				.setNegativeButton(R.string.no, new RefusePageListener(this));

				final AlertDialog acceptPageDialog = builder.create();
				acceptPageDialog.setView(layout, 0, 0, 0, 0);
				acceptPageDialog.show();
			}
		} catch (Exception e) {
			AppLogger.logException(VideoPlayerActivity.class, "Error while communicating with microcast", e);
		}
	}
	
	protected void showAcceptVideoDialog(final String name, final String globalUri) {
		// Same rule as the page dialog: no bound service means no dialog. Here the check sits
		// outside the try block.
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
				.setPositiveButton(R.string.yes, new AcceptVideoListener(this, globalUri))
				.setNegativeButton(R.string.no, new RefuseVideoListener(this));

				final AlertDialog acceptVideoDialog = builder.create();
				acceptVideoDialog.setView(layout, 0, 0, 0, 0);
				acceptVideoDialog.show();
			} catch (Exception e) {
				AppLogger.logException(VideoPlayerActivity.class, "Error while communicating with microcast", e);
			}
		}
	}

	private static final class ServiceBroadcastReceiver extends BroadcastReceiver {
		private CustomActivity activity;
		ServiceBroadcastReceiver(final CustomActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Broadcasts without an action are ignored, so the equals calls below never see null.
			if (intent == null || intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals("shoelacewireless.videobee.VideoProxyService.CONNECTIONS_CHANGED_INTENT")) {
				// -1 marks a missing event extra; the toast is shown only when both the event and
				// the remote name are present.
				int event = intent.getIntExtra("shoelacewireless.videobee.BoostService.EVENT_EXTRA", -1);
				String remoteName = intent.getStringExtra("shoelacewireless.videobee.BoostService.NAME_EXTRA");
				if (event != -1 && remoteName != null) {
					activity.notifyConnectionChanged(remoteName, event);
				}
			} else if (intent.getAction().equals("com.shoelacewireless.videobee.VideoProxyService.SHOW_URL_INTENT")) {
				// A missing flag counts as false, so such a broadcast opens the page dialog, not
				// the video dialog.
				final boolean isVideo = intent.getBooleanExtra("com.shoelacewireless.videobee.VideoProxyService.IS_VIDEO_EXTRA", false);
				final String globalUri = intent.getStringExtra("com.shoelacewireless.videobee.VideoProxyService.URL_EXTRA");
			
				final String friendName = intent.getStringExtra("com.shoelacewireless.videobee.UrlSharing.NICKNAME_EXTRA");
				intent.getStringExtra("com.shoelacewireless.videobee.UrlSharing.ADDRESS_EXTRA");
				if (isVideo) {
					activity.showAcceptVideoDialog(friendName, globalUri);
				} else {
					activity.showAcceptPageDialog(friendName, globalUri);
				}
			} else if (intent.getAction().equals("shoelacewireless.videobee.VideoProxyService.ACCEPT_SLAVE_INTENT")) {
				final String slaveAddress = intent.getStringExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_ADDRESS_EXTRA");
				final String slaveName = intent.getStringExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_NAME_EXTRA");
				// Extras are passed through unchecked; a missing name is formatted into the dialog
				// text as "null".
				activity.showAcceptSlaveDialog(slaveAddress, slaveName);
			} else if (intent.getAction().equals("shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT")) {
				activity.showBoostingToast();
			}
		}
	}

	/**
	 * Restarts the service with startService after it dies; the activity's existing binding is not
	 * redone here.
	 */
	private static final class RestartServiceTask implements Runnable {
		private CustomActivity activity;
		RestartServiceTask(CustomActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// The application context is used, so the intent does not hold the activity.
			final Intent serviceIntent = new Intent(activity.getApplicationContext(), BoostService.class);
			activity.startService(serviceIntent);
		}
	}

	private static final class BoostServiceConnection implements ServiceConnection {

		private CustomActivity activity;
	
		BoostServiceConnection(final CustomActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder boundService) {
			// Wraps the raw binder in the RemoteBoostService interface that the dialogs and
			// listeners call.
			activity.boostService = BoostServiceStub.asInterface(boundService);
			activity.onServiceBound();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			activity.boostService = null;
			activity.onServiceUnbound();
			// The restart is delayed by 1000 ms and runs on the UI thread through uiHandler.
			activity.uiHandler.postDelayed(activity.restartServiceTask, 1000);
		}
	
	}

	private static final class AcceptSlaveListener implements DialogInterface.OnClickListener {
		private final String slaveAddress;
		private CustomActivity activity;
	
		AcceptSlaveListener(final CustomActivity activity, final String slaveAddress) {
			this.activity = activity;
			this.slaveAddress = slaveAddress;
		}

		@Override
		public final void onClick(final DialogInterface dialog, final int id) {
			// Checked again at click time because the service may have dropped after the dialog
			// was shown. In that case the click sends nothing, and the dialog closes as usual.
			if (activity.boostService != null) {
				try {
					activity.boostService.acceptSlave(slaveAddress);
				} catch (Exception e) {
					AppLogger.logException(CustomActivity.class, "Error while communicating with microcast", e);
				}
			}
		}
	}

	private static final class RefuseSlaveListener implements DialogInterface.OnClickListener {
		private final String slaveAddress;
		private CustomActivity activity;
	
		RefuseSlaveListener(final CustomActivity activity, final String slaveAddress) {
			this.activity = activity;
			this.slaveAddress = slaveAddress;
		}

		@Override
		public final void onClick(final DialogInterface dialog, final int id) {
			if (activity.boostService != null) {
				try {
					activity.boostService.refuseSlave(slaveAddress);
				} catch (Exception e) {
					AppLogger.logException(CustomActivity.class, "Error while communicating with microcast", e);
				}
			}
			// Cancels the dialog whether or not the refusal reached the service.
			dialog.cancel();
		}
	}

	private static final class AcceptPageListener implements DialogInterface.OnClickListener {
		private final String sharedText;
		private CustomActivity activity;
	
		AcceptPageListener(final CustomActivity activity, final String sharedText) {
			this.activity = activity;
			this.sharedText = sharedText; 
		}

		@Override
		public final void onClick(final DialogInterface dialog, final int id) {
			final Intent intent = new Intent(activity.getApplicationContext(), BrowserActivity.class);
			// Sent as an ACTION_SEND share carrying the URL in EXTRA_TEXT, so BrowserActivity
			// receives it the same way as text shared from another app.
			intent.putExtra(Intent.EXTRA_TEXT, sharedText.toString());
			intent.setAction(Intent.ACTION_SEND);
			activity.startActivity(intent);
			dialog.dismiss();
			Analytics.logEvent("Tap_Accept_Shared_Page");
		}
	}

	private static final class RefusePageListener implements DialogInterface.OnClickListener {
		/* package */RefusePageListener(final CustomActivity activity) {
		}

		@Override
		public final void onClick(final DialogInterface dialog, final int id) {
			dialog.cancel();
			Analytics.logEvent("Tap_Refuse_Shared_Page");
		}
	}

	private static final class AcceptVideoListener implements DialogInterface.OnClickListener {
		private final String videoUri;
		private CustomActivity activity;
	
		AcceptVideoListener(final CustomActivity activity, final String videoUri) {
			this.activity = activity;
			this.videoUri = videoUri;
		}

		@Override
		public final void onClick(final DialogInterface dialog, final int id) {
			// Logs one analytics event before the player starts and a second after the dialog is
			// dismissed.
			Analytics.logEvent("Accept_Shared_Video");
			Intent intent = new Intent(activity.getApplicationContext(), VideoPlayerActivity.class);
			intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", videoUri);
			// Only the presence of this extra matters here; its value is an empty string.
			intent.putExtra("shoelacewireless.videobee.VideoPlayerActivity.JOIN_AFTER_BOOSTING_EXTRA", "");
			// Passes the NO_PERSONALIZED_URI marker instead of a real personalized URI, so the
			// player gets only the global URI from the sharer.
			intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA",
					"shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.NO_PERSONALIZED_URI");
			activity.startActivity(intent);
			dialog.dismiss();
			Analytics.logEvent("Tap_Accept_Shared_Video");
		}
	}

	private static final class RefuseVideoListener implements DialogInterface.OnClickListener {
		/* package */RefuseVideoListener(final CustomActivity activity) {
		
		}

		@Override
		public final void onClick(final DialogInterface dialog, final int id) {
			dialog.cancel();
			Analytics.logEvent("Tap_Refuse_Shared_Video");
		}
	}
}
