package sw.videob.bluetooth2;

import sw.videob.protocol.commands.PushRangeCommand;
import sw.videob.util.AppLogger;
import sw.videob.util.ByteRange;

/**
 * Responsible for pushing blocks to the remote peer
 */
final class BlockPusher implements Runnable {
    /**
     * The peer to push blocks to
     */
    private PeerCache peerCache;

    BlockPusher(PeerCache peerCache) {
        this.peerCache = peerCache;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("Cache Push Thread for Peer " + peerCache.service.getPeerTable().getPeerName(peerCache.connection));

        Integer token;

        while (true) {
            /*
             * Wait until the next block is ready
             */
            token = -1;

            try {
                token = peerCache.readyTokens.take();
            } catch (InterruptedException ex) {
                // An interrupt signals a termination request
                AppLogger.error(CacheManager.class, "Interrupted while waiting for a cache token to push");
            }

            /*
             * A token of -1 will always signal a termination request
             */
            if (token == -1) {
                return;
            }

            /*
             * Skip pushing and let the loop continue if no source key has been set
             */
            if (peerCache.sourceKey != null) {
            } else {
                continue;
            }

            /*
             * Push one data block to the peer
             */
            byte[] block = new byte[512000];
            byte[] storageBlock = new byte[block.length];

            /*
             * Read the block from the disk cache and from the storage and keep the longer one
             */
            int diskRead = peerCache.service.getDiskCache().read(peerCache.sourceKey, token * 512000L, 512000, block, 0);
            int storageRead = peerCache.service.getStorage().read(peerCache.sourceKey, token * 512000L, 512000, storageBlock, 0);
            int read = diskRead;

            if (diskRead < storageRead) {
                System.arraycopy(storageBlock, 0, block, 0, storageRead);
                read = storageRead;
            }
            if (read <= 0) {
                continue; // nothing cached at the start of this block
            }

            /*
             * Push the block once the connection is available
             */
            PushRangeCommand cmd = new PushRangeCommand(peerCache.service, read, token * 512000L, block);
            ByteRange range = new ByteRange(peerCache.sourceKey, token * 512000L, token * 512000L + read - 1);

            try {
                peerCache.pushBlock(range, cmd);
            } catch (InterruptedException ex) {
                AppLogger.error(CacheManager.class, "Interrupted while attempting to push a cached block");
            }
        }
    }
}
