/*
 * Keeps one PeerCache per connected Bluetooth peer, keyed by connection, and passes local actions
 * on to all of them: setting or clearing the source key, advertising the ranges held in the disk
 * cache and storage, forwarding urgent or timed-out ranges, and summing upload rates and queued
 * block counts. Every walk over the map holds the map's own monitor, the same lock that
 * CacheManagerListener takes, so peers joining or leaving cannot disturb an iteration.
 * registerListener must be called before disk-cache events reach peers, and setListener must be
 * called before attachPeer or detachPeer, because both call the listener without a null check.
 */
package sw.videob.bluetooth2;

import java.util.HashMap;

import sw.videob.BoostService;
import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.util.ByteRange;
import sw.videob.util.RangeList;

/**
 * Manages the exchange of cached content with the connected peers
 */
public class CacheManager {
    static {
        // constructs a ByteRange once so that class is loaded along with this one
        new ByteRange(null, 0L, 0L);
    }

    BoostService service;
    /**
     * Guarded by synchronizing on the map itself; package-visible so CacheManagerListener can walk
     * the same peers under the same lock.
     */
    HashMap<BluetoothConnection, PeerCache> peers = new HashMap<>();
    private PeerEventListener listener;
    /**
     * Null means no active source; cancelRange and onUrgentRange then forward ranges for any url.
     */
    private String sourceKey;
    private boolean exclusive = false;
    public static boolean active = false;
    private sw.videob.CacheListener cacheListener = new CacheManagerListener(this);

    public CacheManager(BoostService service) {
        this.service = service;
    }

    public static void init() {
    }

    public final void registerListener() {
        service.getDiskCache().addListener(cacheListener);
    }

    public final void broadcastInfo(String key) {
        // Merges both stores so that peers see every byte range held locally, whichever store
        // holds it.
        RangeList ranges = service.getDiskCache().getRanges(key);
        ranges.addAll(service.getStorage().getRanges(key));

        synchronized (peers) {
            for (PeerCache peer : peers.values()) {
                peer.sendBlockInfo(key, ranges);
            }
        }
    }

    /**
     * Each peer is asked to start downloading the key before the merged local ranges for that key
     * are broadcast to them.
     */
    public final void setSource(String key, boolean exclusive) {
        sourceKey = key;
        this.exclusive = exclusive;

        synchronized (peers) {
            for (PeerCache peer : peers.values()) {
                peer.startDownload(key);
            }
        }

        broadcastInfo(key);
    }

    public final void attachPeer(BluetoothConnection connection) {
        PeerCache peerCache = new PeerCache(service, this, connection, listener);

        synchronized (peers) {
            peers.put(connection, peerCache);
        }

        // A peer that joins while a source is set is asked to download it straight away, like the
        // peers that were present when setSource ran.
        if (sourceKey != null) {
            peerCache.startDownload(sourceKey);
        }

        listener.onPeerJoined(connection);
    }

    public final void setListener(PeerEventListener listener) {
        this.listener = listener;
    }

    /**
     * A read of this range timed out: each helper moves its download window back to it (type 20).
     */
    public final void cancelRange(String url, long start, long end) {
        if (sourceKey == null || sourceKey.equals(url)) {
            synchronized (peers) {
                for (PeerCache peerCache : peers.values()) {
                    peerCache.requestRange(start, end);
                }
            }
        }
    }

    /**
     * Sends an urgent range (type 19) to every peer; the receiving handler reorders its push
     * queues so that blocks from start onward are sent first.
     */
    public final void onUrgentRange(String url, long start, long end) {
        if (sourceKey == null || sourceKey.equals(url)) {
            synchronized (peers) {
                for (PeerCache peerCache : peers.values()) {
                    peerCache.sendRangeRequest(start, end);
                }
            }
        }
    }

    public final void detachPeer(BluetoothConnection connection) {
        synchronized (peers) {
            // clearTokens queues the -1 token, which ends that peer's BlockPusher loop, before the
            // peer is dropped from the map.
            if (peers.get(connection) != null)
                peers.get(connection).clearTokens();

            peers.remove(connection);
        }

        listener.onPeerLeft(connection);
    }

    /**
     * Sends stop download (type 12) to each peer and raises onStop; pauseAll below sends type 23
     * instead and raises no listener event.
     */
    public final void stopAll() {
        sourceKey = null;

        synchronized (peers) {
            for (PeerCache peerCache : peers.values()) {
                peerCache.stopDownload();
            }
        }
    }

    public final void pauseAll() {
        sourceKey = null;

        synchronized (peers) {
            for (PeerCache peerCache : peers.values()) {
                peerCache.stopPush();
            }
        }
    }

    public final String getSource() {
        return sourceKey;
    }

    public final long getGroupUploadRate() {
        long rate = 0;

        synchronized (peers) {
            for (PeerCache peerCache : peers.values()) {
                rate += peerCache.getUploadRate();
            }
        }

        // Peer rates are the last values they advertised, reset to 0 by PeerCommandHandler once
        // advertisements stop arriving.
        rate += this.service.getBinder().getOwnUploadRate();

        return rate;
    }

    public final int getBlockCount() {
        int sum = 0;

        synchronized (peers) {
            for (PeerCache peerCache : peers.values()) {
                // Counts only the ready queue, which includes a -1 stop token if one is queued.
                sum += peerCache.tokenCount();
            }
        }

        return sum;
    }

    public final boolean isExclusive() {
        return exclusive;
    }
}
