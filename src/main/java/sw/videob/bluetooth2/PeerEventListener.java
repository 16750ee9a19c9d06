/*
 * Receives the peer events raised by CacheManager, PeerCache and PeerCommandHandler: peers joining
 * or leaving, downloads starting or stopping, the peer's source changing, stopping or pausing,
 * advertised ranges, progress, and urgent-range updates.
 */
package sw.videob.bluetooth2;

import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.util.RangeList;

public interface PeerEventListener {
    void onStart(BluetoothConnection peer);
    void onSourceChanged(BluetoothConnection peer, String url);
    void onSourceStopped(BluetoothConnection connection);
    void onSourcePaused(BluetoothConnection connection);
    void onPeerJoined(BluetoothConnection connection);
    void onStop(BluetoothConnection connection);
    void onBlockInfo(String url, RangeList ranges);
    void onPeerLeft(BluetoothConnection connection);
    void onProgress(BluetoothConnection connection, long start, long end);
    void onRangeUpdate(BluetoothConnection connection, long start, long end);
}
