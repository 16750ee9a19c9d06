package sw.videob.data;

import sw.videob.util.AppLogger;
import sw.videob.util.RangeList;

/**
 * Class that listens for completion of fetching the metadata (size + type) of a stream (uri).
 *
 */
public class FetchListener {
  final MicroDownloader fetcher;

  FetchListener(MicroDownloader downloader) {
    fetcher = downloader;
  }

  public void onMetadataReady(StreamFetcher sfetch) {
    StreamFetcher tracker = fetcher.tracker;
    // Callbacks from a fetcher that is no longer the downloader's tracker are ignored.
    if (tracker != null && sfetch == tracker) {
      RangeList indices
        = fetcher.service.getDiskCache().getRanges(tracker.getVideoUrl());
      // Chunks are counted as cached if either the disk cache or storage holds them.
      indices.addAll(fetcher.service.getStorage()
                     .getRanges(tracker.getVideoUrl()));

      // See what chunks are already in the cache
      int chunkCount = (int) (tracker.getVideoSize() / 512000L);
      // <= includes the short last chunk, whose end is clamped to size-1.
      for (int i = 0; i <= chunkCount; i++) {
        int start = i * 512000;
        int end   = start + 512000 - 1;
        if (end > tracker.getVideoSize() - 1) {
          end = (int)tracker.getVideoSize() - 1;
        }

        if (indices.containsRange((long)start,(long)end)) {
          tracker.setChunkState(i,1);
        }
      }
      // Chunk 0 is requested before the threads start.
      fetcher.downloadChunkIfNotActive(0);

      // Start the download threads
      fetcher.startDownloadThreads();
    }
  }

  public void onError() {
    AppLogger.error(MicroDownloader.class,
                    "Error while preparing bufferMap: could not get downloadable uri or could not fetch metadata. Will not start MicroDownload threads."
                    );
  }
}
