package sw.videob.data;

import java.util.Set;

import sw.videob.CacheListener;
import sw.videob.util.RangeList;

/** This class listens to events happening to the local cache.
 *
 */
final class MicroDownloaderCacheListener implements CacheListener {
  private MicroDownloader downloader;

  MicroDownloaderCacheListener(MicroDownloader downloader_) {
    this.downloader = downloader_;
  }

  @Override
  public final void onUrlReady(String url) { }

  @Override
  public final void onRangesRemoved(String url, RangeList range) {
    StreamFetcher tracker = downloader.tracker;
    if (tracker == null || url == null) return;
    if (downloader.getActiveUrl() == null) return;
    if (!url.equals(downloader.getActiveUrl())) return;

    // Any chunk the range touches, even partly, is reset to 0. This differs from onRangeReady,
    // which uses full blocks only.
    Set<Integer> blocks = RangeList.toBlocksCovering(range, 512000);
    for (int i : blocks) {
      tracker.setChunkState(i,0);
    }
  }

  @Override
  public final void onRangeReady(String url, long start, long end) {
    StreamFetcher tracker = downloader.tracker;
    if (tracker == null || url == null) return;
    if (downloader.getActiveUrl() == null) return;
    if (!url.equals(downloader.getActiveUrl())) return;

    // Make sure we know the file length already
    if (!tracker.hasVideoSize()) return;
    // Inverted ranges are ignored.
    if (start > end) return;

    // Translate range into blocks
    RangeList items = new RangeList();
    items.add(start,end);
    Set<Integer> blocks = RangeList.toFullBlocks(items, 512000);
    int lastChunk = (int) (tracker.getVideoSize() / 512000L);
    
    // Make sure the last chunk is included (if complete)
    if (items.containsRange(lastChunk * 512000L,
                            tracker.getVideoSize() - 1)) {
      blocks.add(lastChunk);
    }

    // Mark these chunks as complete in the tracker
    for (int i : blocks) {
      // State 1 means complete, which stops the peer listener from changing it to 3.
      tracker.setChunkState(i,1);
    }
  }

}
