package sw.videob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sw.videob.util.NetworkUtils;

final class BoostService$2 extends BroadcastReceiver 

{

	private BoostService service;
	BoostService$2(BoostService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// A HIPRI mobile network that is not connected wakes anything waiting in NetworkUtils.
		NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (info != null &&
				info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI &&
				!info.isConnected())
		{
			NetworkUtils.notifyWaiters();
		}

		// The cellular flag is refreshed on every connectivity broadcast.
		service.updateNetworkState();
		if (service.onCellular)
		{
		}
	}

}
