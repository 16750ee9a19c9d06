package sw.videob;

import android.os.SystemClock;

/**
 * Calls pingService every 2.5 s. It stamps pingStartTime before the call and lastPingTime after
 * it.
 */
final class BoostServiceUI$3 extends Thread 
{

	private BoostServiceUI ui;
	BoostServiceUI$3(BoostServiceUI ui)
	{
		this.ui = ui;
	}
	
	@Override
	public void run() 
	{
		setName("ServicePingThread");
		// Both stamps start equal, so the watchdog sees no ping in progress.
		ui.lastPingTime = ui.pingStartTime = SystemClock.elapsedRealtime();

		while (true)
		{
			if (isInterrupted()) return;

			if (ui.remoteService != null)
			{
				ui.pingStartTime = SystemClock.elapsedRealtime();
				try {
					// A failing call is swallowed. lastPingTime is still updated, so only a call
					// that blocks counts as a hang.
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
