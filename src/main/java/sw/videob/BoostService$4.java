package sw.videob;

import sw.videob.util.AppLogger;

/**
 * Last step of BoostService.onDestroy: logs, then kills the current process.
 */
final class BoostService$4 implements Runnable 
{ 
	BoostService$4(BoostService service)
	{
	}

	@Override
	public void run()
	{
		try
		{
			Thread.sleep(0);
			AppLogger.error(getClass(), "MicroCast service self-killed");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (InterruptedException e) 
		{
			AppLogger.error(BoostService.class, "Interrupted while waiting to kill MicroCast Service process");
		}
	}
}
