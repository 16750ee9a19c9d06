/*
 * Dispatches commands arriving on one peer connection by type and updates the shared PeerCache
 * state. Type 3 makes this side the source for that peer: it records the url, sends metadata,
 * fills the ready queue with the locally held 512000-byte blocks and starts a BlockPusher thread
 * that drains it. Types 12 and 23 end pushing by clearing the source and queuing the -1 stop
 * token. Type 5 stores the peer's advertised ranges, type 7 stores pushed data under downloadKey,
 * type 19 reorders the push queues, and types 20 and 21 report progress and store metadata.
 */
package sw.videob.bluetooth2;

import android.os.SystemClock;

import java.util.Set;

import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandHandler;
import sw.videob.protocol.commands.AdvertiseCurrentRangeCommand;
import sw.videob.protocol.commands.AdvertiseRangesCommand;
import sw.videob.protocol.commands.AdvertiseUrgentRangeCommand;
import sw.videob.protocol.commands.FetchMetadataCommand;
import sw.videob.protocol.commands.PushRangeCommand;
import sw.videob.protocol.commands.StartDownloadCommand;
import sw.videob.util.RangeList;
import sw.videob.util.Tag;

final class PeerCommandHandler implements CommandHandler {
    final PeerCache peerCache;

    PeerCommandHandler(PeerCache cache) {
        peerCache = cache;
    }

    /**
     * readyTokens yields the lowest index first and deferredTokens the highest. Ready tokens below
     * sentPos move to deferred; a -1 at the head stops the first loop, so the stop token stays in
     * place. Deferred tokens at or above sentPos then return to ready. Example: urgentStart
     * 1,100,000 gives sentPos 2, so ready {0,1,3} becomes {3} and 0 and 1 wait in deferred.
     * urgentEnd only reaches the listener.
     */
    private void reprioritizeTokens(long urgentStart, long urgentEnd) {
        // signal the listener to update the token sent indicator
        peerCache.eventListener.onRangeUpdate(peerCache.connection, urgentStart, urgentEnd);

        // move the tokens before the indicator pos to the deferred queue
        int sentPos = (int) (urgentStart / 512000);

        while (peerCache.readyTokens != null && peerCache.readyTokens.peek() != null && peerCache.readyTokens.peek() != -1 && peerCache.readyTokens.peek() < sentPos) {
            peerCache.deferredTokens.put(peerCache.readyTokens.poll());
        }

        // move the tokens from the deferred queue to the ready queue, if their index has reached the indicator
        while (peerCache.deferredTokens != null && peerCache.deferredTokens.peek() != null && peerCache.deferredTokens.peek() >= sentPos) {
            int token = peerCache.deferredTokens.poll();
            peerCache.readyTokens.put(token);
        }
    }

    @Override
    public void handle(BluetoothConnection connection, Command command) {
        if (command.getType() == 3) {
            // the peer requested a download, so start pushing our cached blocks to it
            StartDownloadCommand request = (StartDownloadCommand) command;

            String url = request.uri;

            // The source key is set and metaSent cleared first because sendMeta sends only for the
            // current source key and only while metaSent is false.
            peerCache.sourceKey = url;
            peerCache.metaSent = false;
            Tag tag;

            // The old peer ranges described the previous source, so they are dropped.
            synchronized (peerCache.sourceBlocks) {
                peerCache.sourceBlocks.clear();
            }

            // If neither store has a tag yet, the metadata is sent later by
            // CacheManagerListener.onUrlReady.
            if ((tag = peerCache.service.getDiskCache().findTag(url)) != null || (tag = peerCache.service.getStorage().findTag(url)) != null) {
                peerCache.sendMeta(url, tag);
                peerCache.metaSent = true;
            }

            peerCache.eventListener.onSourceChanged(peerCache.connection, url);

            if (peerCache.service != null && peerCache.service.getDiskCache() != null) {
                RangeList pushRanges = peerCache.service.getDiskCache().getRanges(url);
                pushRanges.addAll(peerCache.service.getStorage().getRanges(url));

                Set<Integer> ids = RangeList.toBlocksCovering(pushRanges, 512000);
                // Clearing drops tokens left from an earlier source, including a -1 stop token,
                // which would otherwise end the new pusher at once.
                peerCache.readyTokens.clear();

                for (int id : ids) {
                    peerCache.readyTokens.put(id);
                }

                // The pusher takes tokens lowest-first and pushes each block until it takes a -1.
                new Thread(new BlockPusher(peerCache)).start();
            }

            RangeList ranges = peerCache.service.getDiskCache().getRanges(request.uri);
            RangeList storageRanges = peerCache.service.getStorage().getRanges(request.uri);
            ranges.addAll(storageRanges);

            // The merged local ranges are stored on the request object; on the requesting side
            // PeerCache.startDownload reads this same field into downloadBlocks.
            request.ranges = ranges;

            if (request.ranges == null) {
                request.ranges = new RangeList();
            }
        } else if (command.getType() == 12) {
            // Types 12 and 23 differ only in the listener event raised; both queue the -1 stop
            // token through clearTokens.
            peerCache.sourceKey = null;
            peerCache.uploadRate = 0;

            peerCache.eventListener.onSourceStopped(peerCache.connection);

            peerCache.metaSent = false;

            peerCache.clearTokens();
        } else if (command.getType() == 23) {
            peerCache.sourceKey = null;
            peerCache.uploadRate = 0;

            peerCache.eventListener.onSourcePaused(peerCache.connection);

            peerCache.metaSent = false;

            peerCache.clearTokens();
        } else if (command.getType() == 5) {
            // apply received range block info
            AdvertiseRangesCommand rangeAdv = (AdvertiseRangesCommand) command;

            // The sender sets forIncoming when key equals its own source key, which is the key
            // this side downloads from it, so those ranges go to downloadKey and the others to
            // sourceKey.
            String key = rangeAdv.forIncoming ? peerCache.downloadKey : peerCache.sourceKey;

            if (key != null) {
                if (peerCache.downloadKey != null && key.equals(peerCache.downloadKey)) {
                    synchronized (peerCache.downloadBlocks) {
                        peerCache.downloadBlocks.clear();
                        peerCache.downloadBlocks.addAll(rangeAdv.ranges);
                    }
                }

                if (peerCache.sourceKey != null && key.equals(peerCache.sourceKey)) {
                    synchronized (peerCache.sourceBlocks) {
                        peerCache.sourceBlocks.clear();
                        peerCache.sourceBlocks.addAll(rangeAdv.ranges);
                    }
                }

                // Each advertisement for the active url posts a check after timeout plus 1000 ms.
                // Example with the 3000 ms timeout: an advertisement at 0 and another at 2000; the
                // check at 4000 sees 2000 ms elapsed and keeps the rate, and the check at 6000
                // sees 4000 ms and zeroes it unless a newer advertisement arrived.
                if (key.equals(peerCache.service.getTransferManager().getActiveUrl())) {
                    peerCache.uploadRate = rangeAdv.uploadRate;
                    peerCache.lastReceived = SystemClock.elapsedRealtime();

                    peerCache.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((SystemClock.elapsedRealtime() - peerCache.lastReceived) >= peerCache.timeout) {
                                peerCache.uploadRate = 0;
                            }
                        }
                    }, peerCache.timeout + 1000);
                } else {
                    peerCache.uploadRate = 0;
                }

                peerCache.eventListener.onBlockInfo(key, rangeAdv.ranges);
            }
        } else if (command.getType() == 7) {
            // store a block pushed by the peer, only while we have a source set
            if (peerCache.manager.getSource() != null) {
                PushRangeCommand push = (PushRangeCommand) command;

                synchronized (peerCache.downloadBlocks) {
                    // Range ends are inclusive: start 1,024,000 with 512,000 bytes records
                    // 1,024,000 to 1,535,999. The range is recorded even when downloadKey is null
                    // and nothing is stored.
                    peerCache.downloadBlocks.add(push.start, push.start + push.data.length - 1);
                }

                if (peerCache.downloadKey != null) {
                    peerCache.service.getDiskCache().store(peerCache.downloadKey, push.start, push.data.length, push.data, 0, 0);

                    if (peerCache.service.getTransferManager().isToStorage()) {
                        peerCache.service.getStorage().store(peerCache.downloadKey, push.start, push.data.length, push.data, 0, 0);
                    }
                }
            }
        } else if (command.getType() == 19) {
            AdvertiseUrgentRangeCommand ar = (AdvertiseUrgentRangeCommand) command;
            reprioritizeTokens(ar.urgentStart, ar.urgentEnd);
        } else if (command.getType() == 20) {
            AdvertiseCurrentRangeCommand cr = (AdvertiseCurrentRangeCommand) command;

            // Type 20 is only reported to the listener; the push queues are left unchanged.
            peerCache.eventListener.onProgress(peerCache.connection, cr.rangeStart, cr.rangeEnd);
        } else if (command.getType() == 21) {
            FetchMetadataCommand fm = (FetchMetadataCommand) command;

            String contentType = fm.contentType;
            long size = fm.length;

            // Metadata is dropped when no download key is set.
            if (peerCache.downloadKey != null) {
                peerCache.service.getDiskCache().putTag(peerCache.downloadKey, new Tag(size, contentType));

                if (peerCache.service.getTransferManager().isToStorage()) {
                    peerCache.service.getStorage().putTag(peerCache.downloadKey, new Tag(size, contentType));
                }
            }
        }
    }
}
