/*
 * Relays disk-cache events to every peer of a CacheManager: metadata when a url becomes ready,
 * fresh block info and push tokens when a range arrives, and fresh block info when ranges are
 * removed. Each loop holds the lock of the manager's peers map.
 */
package sw.videob.bluetooth2;

import sw.videob.util.RangeList;
import sw.videob.util.Tag;

/**
 * Signals that we have data available for all our peers
 */
final class CacheManagerListener implements sw.videob.CacheListener {
    private CacheManager manager;

    CacheManagerListener(CacheManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onUrlReady(String url) {
        Tag tag;

        // The disk-cache tag wins; storage is checked only when the disk cache has none.
        if ((tag = manager.service.getDiskCache().findTag(url)) != null || (tag = manager.service.getStorage().findTag(url)) != null) {
            synchronized (manager.peers) {
                for (PeerCache peer : manager.peers.values()) {
                    peer.sendMeta(url, tag);
                }
            }
        }
    }

    @Override
    public final void onRangeReady(String url, long start, long end) {
        // send the updated block info to all peers
        manager.broadcastInfo(url);

        synchronized (manager.peers) {
            for (PeerCache peer : manager.peers.values()) {
                // Only peers whose source key equals url queue tokens.
                peer.queueTokens(url, start, end);
            }
        }
    }

    @Override
    public final void onRangesRemoved(String url, RangeList rangeList) {
        manager.broadcastInfo(url);
    }
}
