/*
 * Lets a reader block until bytes or metadata for a URL can be had from the service's disk cache
 * or storage. readRange and fetchMetadata check both sources, and when neither has data they queue
 * a pending request and wait on it with a timeout; the listener that register attaches to the disk
 * cache marks matching requests done and wakes their waiters. After a wake-up both methods look in
 * the sources again.
 */
package sw.videob;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import sw.videob.util.AppLogger;
import sw.videob.util.RangeList;
import sw.videob.util.Tag;

public final class VideoCache {

    private static boolean enabled = false;
    private BoostService service;
    /**
     * Both pending lists are guarded by their own monitors, which the waiting methods and the
     * listener callbacks share.
     */
    ArrayList<PendingUrlRequest> pendingUrls;
    ArrayList<PendingRangeRequest> pendingRanges;
    private CacheListener listener;

    public VideoCache(BoostService service) {

        super();
        this.pendingUrls = new ArrayList<PendingUrlRequest>();
        this.pendingRanges = new ArrayList<PendingRangeRequest>();
        this.listener = new CacheListener() {

            @Override
            public void onRangeReady(String url, long start, long end) {

                synchronized (VideoCache.this.pendingRanges) {

                    for (Iterator<PendingRangeRequest> it = VideoCache.this.pendingRanges.iterator(); it.hasNext();) {

                        PendingRangeRequest req = it.next();
                        // A request matches when its start lies within the ready range: with ready
                        // range 0 to 999, a request starting at 500 is completed, one starting at
                        // 1000 stays queued.
                        if (req.url.equals(url) && (start <= req.start) && (end >= req.start)) {

                            synchronized (req) {

                                // done is set before notify so a waiter that has not reached wait
                                // yet sees it and skips waiting.
                                req.done = true;
                                req.notify();
                            }
                            it.remove();
                        }
                    }
                }
            }

            @Override
            public void onUrlReady(String url) {

                synchronized (VideoCache.this.pendingUrls) {

                    for (Iterator<PendingUrlRequest> it = VideoCache.this.pendingUrls.iterator(); it.hasNext();) {

                        PendingUrlRequest req = it.next();
                        // Every queued request for this exact URL string is completed, not just
                        // the first.
                        if (req.url.equals(url)) {

                            synchronized (req) {

                                req.done = true;
                                req.notify();
                            }
                            it.remove();
                        }
                    }
                }
            }

            @Override
            public void onRangesRemoved(String url, RangeList ranges) {}
        };
        this.service = service;
    }

    /**
     * Returns the byte count placed at buffer from offset for the inclusive range, or 0 after a
     * timed-out or interrupted wait; a completed wait leads back to a fresh read.
     */
    public int readRange(Uri uri, long start, long end, byte buffer[], int offset) {

        boolean gaveUp = false;
        String url = uri.toString();
        // Inclusive end: start 0 and end 1023 give length 1024.
        int length = (int) ((end - start) + 1);

        this.service.getTransferManager().requestUrgentRange(url, start, end);
        this.service.getBluetoothManager().onUrgentRange(url, start, end);
        
        // after a completed wait the data is read again; a failed wait ends the loop
        do {

            PendingRangeRequest req;
            synchronized (this.pendingRanges) {
            	
                int cacheCount = this.service.getDiskCache().read(url, start, length, buffer, offset);

                byte[] storageBuffer = new byte[buffer.length];
                int count = this.service.getStorage().read(url, start, length, storageBuffer, 0);

                // The larger result wins: 0 bytes from the disk cache and 512 from storage copies
                // those 512 bytes into buffer at offset; on a tie the disk cache's bytes already
                // there are used.
                if (cacheCount < count) {
                    System.arraycopy(storageBuffer, 0, buffer, offset, count);
                } else {
                    count = cacheCount;
                }
                
                if (count > 0) {
                    return count;
                } else {
                    // Queued under the same lock as the read, so onRangeReady, which needs that
                    // lock, either ran before the read or will find this request.
                    req = new PendingRangeRequest(this, url, start, end);
                    this.pendingRanges.add(req);
                }
            }
            gaveUp = false;
            synchronized (req) {
                if (!req.done) {
                    try {
                        // Waits up to 4 seconds; a timeout cancels the range with both managers
                        // and the method returns 0.
                        req.wait(4000);
                        if (!req.done) {
                            AppLogger.error(getClass(),
                                    "Range " + "(" + req.start + ", " + req.end + ") could not be completed (timed out).");
                            this.service.getTransferManager().cancelRange(url, req.start, req.end);
                            this.service.getBluetoothManager().cancelRange(url, req.start, req.end);
                            gaveUp = true;
                        } else {
                            // Records the size of the completed range, for example 1024 for start
                            // 0 and end 1023.
                            this.service.getStats().recordCacheServe((int) (req.end - req.start + 1));
                        }
                    } catch (InterruptedException e) {
                        gaveUp = true;
                    }
                }
            }
            // Removing an already removed request does nothing, so this has no effect when the
            // callback already removed it.
            synchronized (this.pendingRanges) {
                this.pendingRanges.remove(req);
            }
            
        } while (!gaveUp);
        
        return 0;
    }

    /**
     * Returns the tag from the disk cache, else from storage; when neither has one it waits up to
     * 30 seconds per pass and returns null on timeout or interrupt.
     */
    public Tag fetchMetadata(Uri uri) {

        Tag data;
        PendingUrlRequest req;

        do {

            synchronized (this.pendingUrls) {

                data = this.service.getDiskCache().getTag(uri.toString());
                if (data == null) {
                    data = this.service.getStorage().getTag(uri.toString());
                }
                if (data != null) {
                    return data;
                }
                
                req = new PendingUrlRequest(this, uri.toString());
                this.pendingUrls.add(req);
            }
            
            synchronized (req) {

                if (!req.done) {

                    try {

                        req.wait(30000);
                        if (!req.done) {
                            synchronized (this.pendingUrls) {
                                this.pendingUrls.remove(req);
                            }
                            return null;
                        }
                        synchronized (this.pendingUrls) {
                            this.pendingUrls.remove(req);
                        }
                        
                    } catch (InterruptedException e) {

                        synchronized (this.pendingUrls) {
                            this.pendingUrls.remove(req);
                        }
                        return null;
                        
                    } finally {
                        synchronized (this.pendingUrls) {
                            this.pendingUrls.remove(req);
                        }
                        
                    }
                }
            }
        } while (true);
    }

    public void register() {

        this.service.getDiskCache().addListener(this.listener);
    }
}
