package sw.videob;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BoostService$3 extends BroadcastReceiver
{

	private BoostService service;
	BoostService$3(BoostService service)
	{
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only STATE_ON starts scanning. Other states, and broadcasts without EXTRA_STATE, are
		// ignored.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
				&& intent.hasExtra(BluetoothAdapter.EXTRA_STATE))
		{
			// The STATE_OFF default is never used, because the extra is checked first.
			int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			if (newState == BluetoothAdapter.STATE_ON)
			{
				service.startScanning();
			}
		}
	}
}
