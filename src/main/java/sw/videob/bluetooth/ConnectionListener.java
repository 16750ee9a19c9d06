package sw.videob.bluetooth;

public interface ConnectionListener {
    void onConnected(BluetoothConnection connection);
}
