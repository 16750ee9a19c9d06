package sw.videob;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import sw.videob.util.AppLogger;

/**
 * Checks once a second whether a ping to BoostService has hung.
 */
final class BoostServiceUI$2 extends Thread 
{
	private BoostServiceUI ui;
	BoostServiceUI$2(BoostServiceUI ui)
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
			// Example: a ping starts at t=10000 and does not return. From t=15001 the next check
			// finds it hung, as long as the binder is alive and the pid file exists.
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

					// Never signals this process itself.
					if (pid != android.os.Process.myPid())
						android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
					// Deleting the file means one hang triggers one kill. BoostService writes a
					// new file when it is created again.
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
				// An interrupt during the sleep, such as from onDestroy, ends the thread.
				return;
			}
		}
	}			
}
