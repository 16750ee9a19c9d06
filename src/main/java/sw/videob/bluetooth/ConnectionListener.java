/*
 * Called when a connection drops or start finds no usable socket.
 */
package sw.videob.bluetooth;

public interface ConnectionListener {
    void onDisconnected(BluetoothConnection connection);
}
