package sw.videob.data;

import sw.videob.util.AppLogger;
import sw.videob.util.RangeList;

/**
 * Class that listens for completion of fetching the metadata (size + type) of a stream (uri).
 *
 */
public class FetchListener {
  final MicroDownloader downloader;

  FetchListener(MicroDownloader downloader) {
    this.downloader = downloader;
  }

  public void onMetadataReady(StreamFetcher sfetch) {
    StreamFetcher tracker = downloader.tracker;
    // Callbacks from a fetcher that is no longer the downloader's tracker are ignored.
    if (tracker != null && sfetch == tracker) {
      RangeList ranges
        = downloader.service.getStorage().getRanges(tracker.getVideoUrl());
      // Chunks are counted as cached if either the disk cache or storage holds them; a download
      // to storage counts only what storage holds.
      if (!downloader.isToStorage())
        ranges.addAll(downloader.service.getDiskCache()
                       .getRanges(tracker.getVideoUrl()));

      // See what chunks are already in the cache
      int chunkCount = (int) (tracker.getVideoSize() / 512000L);
      // <= includes the short last chunk, whose end is clamped to size-1.
      for (int i = 0; i <= chunkCount; i++) {
        long start = i * 512000L;
        long end   = start + 512000 - 1;
        if (end > tracker.getVideoSize() - 1) {
          end = tracker.getVideoSize() - 1;
        }

        if (ranges.containsRange(start,end)) {
          tracker.setChunkState(i,1);
        }
      }
      // Chunk 0 is requested before the threads start.
      downloader.queueBlocks(0);

      // Start the download threads
      downloader.startDownloadThreads();
    }
  }

  public void onError() {
    AppLogger.error(MicroDownloader.class,
                    "Error while preparing bufferMap: could not get downloadable uri or could not fetch metadata. Will not start MicroDownload threads."
                    );
  }
}
