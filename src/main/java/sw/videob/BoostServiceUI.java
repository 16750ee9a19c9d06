package sw.videob;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Companion service that pings BoostService and kills its process when a ping hangs. It cannot be
 * bound, because onBind returns null.
 */
public class BoostServiceUI extends Service {

	private ServiceConnection serviceConnection;

	RemoteBoostService remoteService;
	IBinder remoteBinder;

	long lastPingTime = 0;
	long pingStartTime = 0;

	public static boolean running = false;
	private Thread watchdogThread;
	private Thread pingThread;

	public BoostServiceUI()
	{
		serviceConnection = new BoostServiceUI$1(this);

		watchdogThread = new BoostServiceUI$2(this);

		pingThread = new BoostServiceUI$3(this);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() 
	{
		watchdogThread.interrupt();
		unbindService(serviceConnection);
		pingThread.interrupt();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand can run many times, but each thread is started only while it is not
		// alive.
		if (!watchdogThread.isAlive())
			watchdogThread.start();

		// Flag 0 means the bind does not create BoostService. The connection arrives only while
		// that service exists.
		bindService(
				new Intent(getApplicationContext(), BoostService.class), 
				serviceConnection, 
				0);

		if (!pingThread.isAlive())
			pingThread.start();

		return START_STICKY;
	}
}
