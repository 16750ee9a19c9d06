/*
 * Serves HLS playback through a local proxy: relayPlaylist fetches a playlist, records its media
 * segments in a Playlist kept in streams, and rewrites segment, variant and key URIs to local URLs
 * on the binder's proxy port. A request for a rewritten segment goes to queueSegments, which
 * replaces the download queue with that segment and up to two following ones not yet in the disk
 * cache. One background thread, started by startDownloads, takes segments in turn, starts their
 * transfer and waits for the disk cache to hold them, woken through progressLock by onRangeReady.
 * The static playlistActive and lastActivity let that thread broadcast a stall notice when an
 * unfinished playlist goes unfetched for 30 seconds.
 */
package sw.videob.discovery;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sw.videob.BoostService;
import sw.videob.CacheListener;
import sw.videob.data.MicroDownloader;
import sw.videob.data.db.StreamFetcher;
import sw.videob.util.AppLogger;
import sw.videob.util.RangeList;
import sw.videob.util.Tag;

public class HlsProxy implements CacheListener {

    /**
     * Shared by every instance; set on each relayPlaylist and cleared when that fetch contains
     * #EXT-X-ENDLIST, so stall detection applies only while the last relayed playlist had no end
     * marker.
     */
    static AtomicBoolean playlistActive = new AtomicBoolean(true);
    /**
     * Elapsed-realtime milliseconds of the last relayPlaylist call or download thread start,
     * compared by the download thread against its 30-second limit.
     */
    static AtomicLong lastActivity = new AtomicLong(SystemClock.elapsedRealtime());

    private BoostService service;
    /**
     * Read and changed from relayPlaylist, queueSegments, startDownloads and stopDownloads, on the
     * proxy's client threads at once (a live playlist is fetched again while its segments load).
     */
    private Map<String, Playlist> streams = new ConcurrentHashMap<String, Playlist>();
    /**
     * Unbounded, so put never blocks; queueSegments rebuilds it per requested segment and the
     * download thread drains it, re-adding a segment that timed out.
     */
    LinkedBlockingQueue<Segment> downloadQueue;
    /**
     * Written under threadLock; the download task sets it to null and notifies threadLock on each
     * way it exits, which startDownloads waits for.
     */
    Thread downloadThread;

    /**
     * The download thread waits here for a segment to complete; onRangeReady notifies it.
     */
    Object progressLock = new Object();
    Object threadLock = new Object();

    public HlsProxy(BoostService service) {
        this.service = service;
        downloadQueue = new LinkedBlockingQueue<Segment>();
    }

    /**
     * Re-creates the absolute url of a media segment by prefixing the playlist's base url (its
     * scheme and host for a uri starting with "/") when the segment uri is not already an http(s)
     * url.
     */
    private static String resolveUrl(String playlistUrl, String segmentUri) {
        String url = segmentUri;
        if (!segmentUri.startsWith("http://") && !segmentUri.startsWith("https://")) {
            if (playlistUrl != null && (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://"))) {
                // A root-relative uri replaces the whole path of the base
                if (segmentUri.startsWith("/")) {
                    playlistUrl = playlistUrl.substring(0, playlistUrl.indexOf('/', playlistUrl.indexOf("//") + 2));
                }
                url = playlistUrl + segmentUri;
            } else {
                AppLogger.error(HlsProxy.class, "Failed to reconstruct absolute uri");
            }
        }
        return url;
    }

    /**
     * Download the playlist from server and pass it on after pointing its urls to the local proxy
     */
    public final void relayPlaylist(String playlistUrl, OutputStream outstream) {
        // Counts as playlist activity for the stall check even if the fetch below fails.
        lastActivity.set(SystemClock.elapsedRealtime());
        Playlist playlist = null;
        // A refetched playlist keeps its Playlist object in streams but is emptied, so segments no
        // longer listed stop matching.
        if (streams.containsKey(playlistUrl)) {
            playlist = streams.get(playlistUrl);
            playlist.clear();
        } else {
            playlist = new Playlist(this, playlistUrl);
            streams.put(playlistUrl, playlist);
        }
        int index = playlistUrl.lastIndexOf("/");
        String playlistBaseUrl = playlistUrl.substring(0, index) + "/";
        ArrayList<String> lines = StreamFetcher.fetchHlsPlaylist(playlistUrl);
        ArrayList<String> newLines = new ArrayList<String>();
        playlistActive.set(true);

        // On a failed fetch nothing is written to outstream, though the playlist is already
        // registered and emptied.
        if (lines != null) {
            // Write headers
            newLines.add("HTTP/1.1 200 OK");
            newLines.add("Content-Type:application/vnd.apple.mpegurl");
            newLines.add(""); // Empty line must exist after all the headers

            // These flags carry a tag to the URI line after it; they are consumed at the top of
            // the next iteration, before that line is checked for tags.
            boolean mediaSegmentUrlNext = false;
            boolean streamUrlNext = false;

            // Seconds from the last parsed #EXTINF; not reset between segments, so a tag whose
            // duration cannot be located keeps the previous value.
            double segmentDuration = 0.0;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String newLine = line;

                if (mediaSegmentUrlNext) {
                    String mediaSegmentUrl = resolveUrl(playlistBaseUrl, line);
                    // Stored under the absolute URL, the key containsSegment later looks up.
                    playlist.addSegment(mediaSegmentUrl, segmentDuration);

                    try {
                        // The port comes from the binder's getProxyPort().
                        String hostPort = "127.0.0.1:" + service.getBinder().getProxyPort();
                        String encodedUrl = URLEncoder.encode(mediaSegmentUrl, "UTF-8");
                        // The whole original URL becomes one percent-encoded path element; the
                        // suffix separates segment requests from playlist and key requests.
                        newLine = "http://" + hostPort + "/" + encodedUrl + ".boostsdk_hls_media_segment";
                    } catch (UnsupportedEncodingException e1) {
                        newLine = line;
                        AppLogger.error(HlsProxy.class, "Error encoding a relay line for a media segment: " + mediaSegmentUrl);
                    }

                    mediaSegmentUrlNext = false;
                } else if (streamUrlNext) {
                    String streamUrl = resolveUrl(playlistBaseUrl, line);
                    // Variant playlist URLs are stored with addVariantUrl, not addSegment, so
                    // queueSegments never matches them.
                    playlist.addVariantUrl(streamUrl);

                    try {
                        String hostPort = "127.0.0.1:" + service.getBinder().getProxyPort();
                        String encodedUrl = URLEncoder.encode(streamUrl, "UTF-8");
                        newLine = "http://" + hostPort + "/" + encodedUrl + ".boostsdk_hls_playlist";
                    } catch (UnsupportedEncodingException e1) {
                        newLine = line;
                        AppLogger.error(HlsProxy.class, "Error encoding a relay line for a playlist: " + streamUrl);
                    }

                    streamUrlNext = false;
                }

                if (line.startsWith("#EXTINF")) {
                    mediaSegmentUrlNext = true;

                    // Find the segment duration, put it temp
                    int commaIndex = line.indexOf(',');
                    // "#EXTINF:" is eight characters, so the number lies between index 8 and the
                    // first comma: "#EXTINF:9.5," gives 9.5; a comma at index 8 or none leaves
                    // segmentDuration unchanged.
                    if (commaIndex > 8) {
                        try {
                            segmentDuration = Double.parseDouble(line.substring(8, commaIndex));
                        } catch (NumberFormatException e) {
                            segmentDuration = 0.0;
                            AppLogger.error(HlsProxy.class, "Exception while passing a segment duration");
                        }
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    streamUrlNext = true;
                } else if (line.startsWith("#EXT-X-KEY")) {
                    // Takes the quoted URI attribute. The value resolved against the base is
                    // encoded and substituted in place of the raw one in the line.
                    String regex = "URI=\"([^\"]+)";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        // The raw attribute value is recorded and replaced; only the substituted
                        // URL is resolved against the base.
                        String keyUri = m.group(1);
                        playlist.addKeyUri(keyUri);

                        try {
                            String hostPort = "127.0.0.1:" + service.getBinder().getProxyPort();
                            String encodedUrl = URLEncoder.encode(resolveUrl(playlistBaseUrl, keyUri), "UTF-8");
                            String newKeyUri = "http://" + hostPort + "/" + encodedUrl + ".boostsdk_hls_enc_key";
                            newLine = newLine.replace(keyUri, newKeyUri);
                        } catch (UnsupportedEncodingException e1) {
                            AppLogger.error(HlsProxy.class, "Error encoding a relay line for a key uri: " + keyUri);
                        }
                    }
                } else if (line.contains("#EXT-X-ENDLIST")) {
                    // End of the playlist
                    playlistActive.set(false);
                }

                newLines.add(newLine);
            }

            try {
                for (int i = 0; i < newLines.size(); i++) {
                    String line = newLines.get(i);
                    // Each line, the blank one ending the headers included, gets CRLF and the
                    // platform default charset; the first write failure abandons the rest.
                    outstream.write((line + "\r\n").getBytes());
                }
            } catch (IOException e) {
                AppLogger.error(HlsProxy.class, "Failed relaying playlist: " + e.getMessage());
            }
        } else {
            AppLogger.error(HlsProxy.class, "Failed to fetch a playlist");
        }
    }

    /**
     * Download the encryption key from server and pass it on. The key is binary: its size comes
     * from the metadata and its bytes from one range request.
     */
    public static void relayEncryptionKey(String keyUrl, OutputStream outstream) {
        Tag tag = StreamFetcher.fetchMetadata(Uri.parse(keyUrl));
        // Without metadata or with size zero, key stays null and nothing is written.
        byte[] key = (tag != null && tag.getSize() > 0) ? new byte[(int) tag.getSize()] : null;
        ArrayList<String> newLines = new ArrayList<String>();

        // The statistics count the key as fetched over Wi-Fi (source 2).
        if (key != null && StreamFetcher.downloadRange(Uri.parse(keyUrl), 0, key.length - 1, key, 0, 2) == key.length) {
            newLines.add("HTTP/1.1 200 OK");
            newLines.add("Content-Length: " + key.length);
            newLines.add("");

            try {
                for (int i = 0; i < newLines.size(); i++) {
                    String line = newLines.get(i);
                    outstream.write((line + "\r\n").getBytes());
                }
                outstream.write(key);
            } catch (IOException e) {
                AppLogger.error(HlsProxy.class, "Failed relaying encryption key: " + e.getMessage());
            }
        } else {
            AppLogger.error(HlsProxy.class, "Failed to fetch an encryption key");
        }
    }

    public final void startDownloads() {
        // Starting afresh forgets every playlist and pending segment, so segment requests only
        // match once playlists are relayed again.
        streams.clear();
        downloadQueue.clear();

        synchronized (threadLock) {
            if (downloadThread != null) {
                // The old task sees the interrupt only at its next check or blocking call, so this
                // waits until it clears downloadThread; wait releases threadLock so the task can
                // enter its own block.
                downloadThread.interrupt();
                while (downloadThread != null) {
                    // Wait (for other threads to notify us through threadLock)
                    try {
                        threadLock.wait(1000);
                    } catch (InterruptedException e) {
                        AppLogger.error(HlsProxy.class, "Error: Interrupted while waiting for previous download thread to end. Not starting the new download thread.");
                        // The old thread still exits, but no new one is started.
                        return;
                    }
                }
            }

            // Creates a new download thread and starts it
            downloadThread = new Thread(downloadTask);
            downloadThread.setName("HLS Download Thread");
            downloadThread.start();

            // To monitor the HLS stalling situation
            lastActivity.set(SystemClock.elapsedRealtime());
            AppLogger.error(HlsProxy.class, "Started HLS download thread");
        }
    }

    public final void stopDownloads() {
        if (downloadThread != null) {
            // Unlike startDownloads, this does not wait for the thread to exit.
            downloadThread.interrupt();
        }
        downloadQueue.clear();
        streams.clear();
        service.getBluetoothManager().stopAll();
    }

    public final void queueSegments(String url) {
        Playlist stream = null;
        // The first playlist whose index holds url supplies the following segments and the
        // duration.
        for (Playlist s : streams.values()) {
            if (s.containsSegment(url)) {
                stream = s;
                break;
            }
        }

        LinkedList<Segment> nextSegmentList = new LinkedList<Segment>();

        // An unknown URL is still queued on its own, with duration 0.0.
        if (stream == null) {
            AppLogger.error(HlsProxy.class, "Fatal error: Requested segment does not belong to any available stream");
        } else {
            int beyond = 2;
            nextSegmentList = stream.getNextSegments(url, beyond);
        }

        // Drops segments queued for an earlier request. Example: with s0..s5 known and s3 cached,
        // a request for s2 leaves the queue as s2, s4.
        downloadQueue.clear();
        try {
            if (!service.getDiskCache().contains(url)) {
                Segment s = new Segment(url, stream != null ? stream.getSegmentDuration(url) : 0.0);
                downloadQueue.put(s);
            } else {
                AppLogger.error(HlsProxy.class, "Skipped adding the current segment (already downloaded)");
            }

            while (nextSegmentList.size() > 0) {
                Segment s = nextSegmentList.poll();
                if (!service.getDiskCache().contains(s.getUrl())) {
                    downloadQueue.put(s);
                } else {
                    AppLogger.error(HlsProxy.class, "Skipped adding a next segment (already downloaded)");
                }
            }
        } catch (InterruptedException e) {
            AppLogger.error(HlsProxy.class, "Interrupted while added segment to download queue: " + e.getMessage());
        }
    }

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            // Both limits are milliseconds of elapsed realtime.
            final long HLS_STALLING_DETECTION_LIMIT = 30000;
            final long TIMEOUT = 10000;
            for (; ;) {
                // If we've been interrupted, exit
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                try {
                    // Tell the UI when no playlist activity was seen for too long while the playlist is still open
                    if (playlistActive.get() && SystemClock.elapsedRealtime() - lastActivity.get() > HLS_STALLING_DETECTION_LIMIT) {
                        Intent intent = new Intent();
                        intent.setAction("shoelacewireless.videobee.BoostService.HLS_STALLING_DETECTED");
                        service.sendBroadcast(intent);

                        AppLogger.error(HlsProxy.class, "HLS Stalling detected. Informed the UI.");
                    }

                    // Nothing to download yet: Sleep and check downloadQueue again
                    if (downloadQueue.peek() == null) {
                        // sleep throws InterruptedException on interrupt, leaving through the
                        // catch below.
                        Thread.sleep(1000);
                        continue;
                    }

                    // take can still block if queueSegments cleared the queue after the peek; an
                    // interrupt then ends it through the catch.
                    Segment segment = downloadQueue.take();
                    String url = segment.getUrl();
                    // Seconds to milliseconds: 9.5 becomes 9500.0.
                    double nextSegmentDurationMillis = segment.getDuration() * 1000;

                    service.getTransferManager().startDownload(url, url, false);

                    service.getBluetoothManager().setSource(url, false);

                    MicroDownloader.setVideoDuration(nextSegmentDurationMillis);

                    // Wait until the segment appears in the disk cache, at most TIMEOUT milliseconds
                    if (!service.getDiskCache().contains(url)) {
                        // Rechecks at least once a second, sooner when onRangeReady notifies, and
                        // gives up this attempt after TIMEOUT.
                        long startTime = SystemClock.elapsedRealtime();
                        while (!service.getDiskCache().contains(url)) {
                            if (SystemClock.elapsedRealtime() - startTime > TIMEOUT) {
                                break;
                            }

                            // An interrupt between waits is seen here; one during wait throws and
                            // reaches the catch. Both clear downloadThread and notify threadLock.
                            if (Thread.currentThread().isInterrupted()) {
                                synchronized (threadLock) {
                                    downloadThread = null;
                                    threadLock.notifyAll();
                                }
                                return;
                            }

                            synchronized (progressLock) {
                                progressLock.wait(1000);
                            }
                        }

                        // A timed-out segment goes to the queue tail, behind its successors,
                        // unless queueSegments replaces the queue first.
                        if (!service.getDiskCache().contains(url)) {
                            // Put the segment back into the queue to try it again
                            AppLogger.error(HlsProxy.class, "Failed to complete download for requestUri = " + segment);
                            downloadQueue.put(segment);
                        }
                    }

                    // Runs after every segment, completed or not, so no transfer continues while
                    // the thread waits for the next.
                    service.getTransferManager().pause();
                    service.getBluetoothManager().pauseAll();
                } catch (InterruptedException e) {
                    AppLogger.error(HlsProxy.class, "Download task interrupted.");
                    synchronized (threadLock) {
                        downloadThread = null;
                        threadLock.notifyAll();
                    }
                    return;
                }
            }
            synchronized (threadLock) {
                downloadThread = null;
                threadLock.notifyAll();
            }
        }
    };

    @Override
    public void onUrlReady(String requestUri) {
        // Nothing to do
    }

    @Override
    public void onRangeReady(String requestUri, long start, long end) {
        // Notifies only once the whole URL is cached, for any URL; the waiter rechecks its own.
        if (service.getDiskCache().contains(requestUri)) {
            synchronized (progressLock) {
                progressLock.notifyAll();
            }
        }
    }

    @Override
    public void onRangesRemoved(String url, RangeList rangeList) {
        // Nothing to do
    }
}
