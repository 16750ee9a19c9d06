package sw.videob;

import java.util.HashMap;
import java.util.Map;

import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.bluetooth.ConnectionListener;
import sw.videob.stats.Analytics;

/**
 * Connection callback that drops the given connection from the active peer slot or the peers list,
 * then from every peer table.
 */
final class BoostService$1 implements ConnectionListener 
{
	private BoostService service;
	BoostService$1(BoostService service)
	{
		this.service = service;
	}
	
	@Override
	public void onDisconnected(BluetoothConnection target) 
	{
		// Losing the active peer ends the foreground notification. Any other connection is counted
		// as a peer leaving.
		if (service.activePeer == target)
		{
			service.activePeer = null;
			service.stopForegroundNotification();
		}
		else
		{
			service.peers.remove(target);
			if (Analytics.isEnabled())
			{
				Map<String,String> args = new HashMap<>();
				// Only the hash code is logged as the peer name, not the device name.
				args.put("Peer_Name", "" + target.hashCode());
				Analytics.logEventWithParams("Service_Peer_Left", args);
			}
		}

		// Name and connected state are read while the peer is still registered. The change event
		// (type 1) is sent only if both are set.
		String name = service.peerTable.getPeerName(target);
		boolean connected = service.peerTable.isConnected(target);
		service.bluetoothManager.detachPeer(target);
		service.peerTable.removePeer(target);
		service.peerRoster.removePeer(target);

		if (name != null && connected)
			service.sendConnectionsChanged(name, 1);
	}
}
