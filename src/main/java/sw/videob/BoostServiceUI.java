/*
 * Watches BoostService from another service. A ping thread calls pingService over the bound binder
 * every 2.5 seconds and stamps when each call starts and returns, while a watchdog thread checks
 * once a second for a call still outstanding after five seconds. In that case the watchdog reads
 * the process id BoostService wrote to microcast.pid in the cache directory and kills that
 * process, unless it is this one. The threads share only the two timestamps and the two binder
 * fields.
 */
package sw.videob;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import sw.videob.util.AppLogger;

public class BoostServiceUI extends Service {

	private ServiceConnection serviceConnection;

	RemoteBoostService remoteService;
	IBinder remoteBinder;

	/**
	 * lastPingTime below pingStartTime means a ping has started and not yet returned.
	 */
	long lastPingTime = 0;
	long pingStartTime = 0;

	public static boolean running = false;
	private Thread watchdogThread;
	private Thread pingThread;

	public BoostServiceUI()
	{
		serviceConnection = new BoostServiceConnection(this);

		watchdogThread = new WatchdogThread(this);

		pingThread = new PingThread(this);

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
		if (!watchdogThread.isAlive())
			watchdogThread.start();

		// Flag 0 does not create BoostService; the connection arrives only once that service is
		// running.
		bindService(
				new Intent(getApplicationContext(), BoostService.class), 
				serviceConnection, 
				0);

		if (!pingThread.isAlive())
			pingThread.start();

		return START_STICKY;
	}

	private static final class BoostServiceConnection implements ServiceConnection 
	{

		private BoostServiceUI ui;
		BoostServiceConnection(BoostServiceUI ui)
		{
			this.ui = ui;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			ui.remoteService = BoostServiceStub.asInterface(binder);
			ui.remoteBinder = binder;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			ui.remoteService = null;
		}
	}

	static final class WatchdogThread extends Thread 
	{
		private BoostServiceUI ui;
		WatchdogThread(BoostServiceUI ui)
		{
			this.ui = ui;
		}

		@Override
		public void run()
		{
			setName("Watchdog");

			File pidFile = new File(ui.getCacheDir(), "microcast.pid");

			while (true)
			{
				if (isInterrupted()) return;

				// A ping that started over five seconds ago and has not returned means the service hangs
				long curTime = SystemClock.elapsedRealtime();
				// Example: a ping started at 10000 ms, the last return was at 7500 ms and now is
				// 15200 ms; 15200 - 10000 = 5200 > 5000, so the process is killed.
				if (ui.remoteBinder != null && ui.remoteBinder.isBinderAlive()
						&& ui.lastPingTime < ui.pingStartTime
						&& curTime - ui.pingStartTime > 5000
						&& pidFile.exists())
				{
					AppLogger.error(getClass(), "Service hung, we will try to restart it");


					try 
					{
						BufferedReader br = new BufferedReader(new FileReader(pidFile));
						Integer pid = Integer.valueOf(br.readLine());
						br.close();

						if (pid != android.os.Process.myPid())
							android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
						// Without the file the check above fails, so no further kill happens until
						// the service writes a new one.
						pidFile.delete();
					} 
					catch (IOException | NumberFormatException e) 
					{
						AppLogger.error(BoostService.class, "Unable to read pid file");
					}
				}

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					return;
				}
			}
		}			
	}

	private static final class PingThread extends Thread 
	{

		private BoostServiceUI ui;
		PingThread(BoostServiceUI ui)
		{
			this.ui = ui;
		}

		@Override
		public void run() 
		{
			setName("ServicePingThread");
			// Both stamps start equal, so the watchdog sees no ping in flight before the first
			// call.
			ui.lastPingTime = ui.pingStartTime = SystemClock.elapsedRealtime();

			while (true)
			{
				if (isInterrupted()) return;

				if (ui.remoteService != null)
				{
					ui.pingStartTime = SystemClock.elapsedRealtime();
					try {
						ui.remoteService.pingService();
					} catch (Exception e) { }
					ui.lastPingTime = SystemClock.elapsedRealtime();
				}

				try
				{
					Thread.sleep(2500);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}
}
