package sw.videob.data;

import java.util.Set;

import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.bluetooth2.PeerEventListener;
import sw.videob.util.RangeList;

/** This class listens to events happening on any of the peer connections.
 */
final class MicroDownloaderPeerListener implements PeerEventListener {

  private MicroDownloader downloader;

  MicroDownloaderPeerListener(MicroDownloader downloader_) {
    downloader = downloader_;
  }

  @Override
  public final void onBlockInfo(String url, RangeList items) {
    StreamFetcher sfetch = downloader.tracker;
    if (sfetch == null || url == null) { return; }
    if (downloader.getActiveUrl() == null) return;
    if (!url.equals(downloader.getActiveUrl())) return;

    // Translate list of items to blocks
    Set<Integer> blocks = RangeList.toFullBlocks(items,512000);
    // E.g. a size of 1,200,000 gives last chunk 2, which covers bytes 1,024,000 to 1,199,999.
    int lastChunk = (int) (sfetch.getVideoSize() / 512000L);

    // Make sure the last chunk is included (if complete)
    if (items.containsRange(lastChunk * 512000L,
                            sfetch.getVideoSize() - 1)) {
      blocks.add(lastChunk);
    }

    // Only update chunks that are still in state 0
    for (int i : blocks) {
      if (sfetch.getChunkState(i) == 0)
        sfetch.setChunkState(i, 3);
    }
  }

  @Override
  public final void onSourceStopped(BluetoothConnection connection) {
    DownloadSession session = downloader.sessionFor(connection);
    session.clearUrl();

    // When the active session's url is cleared, the download fails over to the best remaining
    // session.
    if (downloader.activeSession == session) {
      // Try to fail over to a different source
      downloader.terminateAndBroadcast();
      downloader.resumeSessionDownload();
    }
  }

  @Override
  public final void onPeerLeft(BluetoothConnection connection) {
    DownloadSession session;
    // Removed under the sessions lock so the map is not changed while others iterate it.
    synchronized (downloader.sessions) {
      session = downloader.sessions.remove(connection);
    }

    if (session == downloader.activeSession) {
      // Active session disconnection

      // Try to fail over to a different source
      downloader.stopDownload();
      downloader.resumeSessionDownload();
    }
  }

  @Override
  public final void onSourceChanged(BluetoothConnection connection, String url) {
    DownloadSession session = downloader.sessionFor(connection);
    session.setUrl(url);

    // A new source starts a download only when none is active or the active one is complete.
    String active = downloader.getActiveUrl();
    if (active == null || downloader.service.getDiskCache().isComplete(active)) {
      downloader.resumeSessionDownload();
    }
  }

  @Override
  public final void onSourcePaused(BluetoothConnection connection) {
    DownloadSession session = downloader.sessionFor(connection);
    session.resetUrl();

    if (downloader.activeSession == session) {
      downloader.stopDownload();
    }
  }

  @Override
  public final void onProgress(BluetoothConnection connection, long start, long end) {
    DownloadSession session = downloader.sessionFor(connection);

    // Progress from non-active sessions is dropped, so only the active source marks data.
    if (session != downloader.activeSession) return;
    if (downloader.getActiveUrl() == null) return;
    
    // Mark the data responsible for this event
    downloader.onDataWritten(downloader.getActiveUrl(), start, end);
  }

  @Override
  public final void onRangeUpdate(BluetoothConnection connection, long start, long end) {
    DownloadSession session = downloader.sessionFor(connection);

    if (session != downloader.activeSession) return;
    if (downloader.getActiveUrl() == null) return;

    // Request the new range
    downloader.requestUrgentRange(downloader.getActiveUrl(),start,end);
  }

  @Override
  public final void onStart(BluetoothConnection connection) {
    DownloadSession session = downloader.sessionFor(connection);
    session.enableForcing();
  }

  @Override
  public final void onStop(BluetoothConnection connection) {
    DownloadSession session = downloader.sessionFor(connection);
    session.disableForcing();
  }

  @Override
  public final void onPeerJoined(BluetoothConnection connection) {
    // Just get the session so it is known to the downloader
    downloader.sessionFor(connection);
  }
}
