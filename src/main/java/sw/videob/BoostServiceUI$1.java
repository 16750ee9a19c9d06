package sw.videob;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Supplies the remote interface that the ping thread calls and the binder that the watchdog
 * probes.
 */
final class BoostServiceUI$1 implements ServiceConnection 
{

	private BoostServiceUI ui;
	BoostServiceUI$1(BoostServiceUI ui)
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
		// Only the interface is cleared. The watchdog relies on isBinderAlive of the kept binder.
		ui.remoteService = null;
	}
}
