package sw.videob;

import android.content.Intent;

import sw.videob.util.AppLogger;

/**
 * Delayed quick-connect join scheduled by onMasterFound.
 */
final class BoostService$5 implements Runnable
{
	private final String hostName;
	private final String masterAddress;

	private BoostService service;
	BoostService$5(BoostService service, String hostName, String masterAddress)
	{
		this.service = service;
		this.hostName = hostName;
		this.masterAddress = masterAddress;
	}
	
	@Override
	public void run()
	{
		try
		{
			if (service.binder != null)
			{
				// Checked again after the delay. If a scan or start has begun, or the binder is
				// disabled, the join is cancelled and logged.
				if (!service.binder.isScanning() && !service.binder.isStarted() && service.binder.isEnabled())
				{
					// The two broadcasts bracket the blocking getPeerStatus call. The second one
					// carries its result under the join-result extra.
					Intent finishedIntent = new Intent();
					finishedIntent.setAction("shoelacewireless.videobee.BoostService.JOIN_FOR_QUICK_CONNECT_INTENT");
					finishedIntent.putExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_HOST_NAME_EXTRA", hostName);
					service.sendBroadcast(finishedIntent);

					int result = service.binder.getPeerStatus(masterAddress);

					finishedIntent = new Intent();
					finishedIntent.setAction("shoelacewireless.videobee.BoostService.FINISHED_JOIN_FOR_QUICK_CONNECT_INTENT");
					finishedIntent.putExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_HOST_NAME_EXTRA", hostName);
					finishedIntent.putExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_JOIN_RESULT_EXTRA", result);

					service.sendBroadcast(finishedIntent);
				}
				else
				{
					AppLogger.error(BoostService.class, "Cancelled joining a master: no longer in quick connect");
				}
			}
		}
		catch (Exception e)
		{
			AppLogger.error(BoostService.class, "Exception while auto joining for quickConnect" + e.getMessage());
		}
	}
}
