/*
 * Runs on its own thread started by PeerListener and passes the listener's owner, the device and
 * the flags true and false to GroupRegistry.connectDevice.
 */
package sw.videob.bluetooth;

import android.bluetooth.BluetoothDevice;

final class QuickConnectTask implements Runnable {
    private PeerListener listener;
    private final BluetoothDevice device;
    QuickConnectTask(PeerListener listener, BluetoothDevice device){
        this.listener=listener;
        this.device=device;
    }
    @Override
    public final void run(){
        GroupRegistry.connectDevice(listener.owner, device, true, false);
    }
}
