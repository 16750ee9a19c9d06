package sw.videob.bluetooth2;

import android.os.Handler;

import java.util.Collections;
import java.util.concurrent.PriorityBlockingQueue;

import sw.videob.BoostService;
import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.bluetooth.CommandHandler;
import sw.videob.protocol.commands.AdvertiseCurrentRangeCommand;
import sw.videob.protocol.commands.AdvertiseCurrentRangeFactory;
import sw.videob.protocol.commands.AdvertiseRangesCommand;
import sw.videob.protocol.commands.AdvertiseRangesFactory;
import sw.videob.protocol.commands.AdvertiseUrgentRangeCommand;
import sw.videob.protocol.commands.AdvertiseUrgentRangeFactory;
import sw.videob.protocol.commands.FetchMetadataCommand;
import sw.videob.protocol.commands.FetchMetadataFactory;
import sw.videob.protocol.commands.PushRangeCommand;
import sw.videob.protocol.commands.PushRangeFactory;
import sw.videob.protocol.commands.StartDownloadCommand;
import sw.videob.protocol.commands.StartDownloadFactory;
import sw.videob.protocol.commands.StopDownloadCommand;
import sw.videob.protocol.commands.StopDownloadFactory;
import sw.videob.protocol.commands.StopDownloadHlsSegmentCommand;
import sw.videob.protocol.commands.StopDownloadHlsSegmentFactory;
import sw.videob.util.AppLogger;
import sw.videob.util.BackgroundThread;
import sw.videob.util.ByteRange;
import sw.videob.util.RangeList;
import sw.videob.util.Tag;

/**
 * Represents a connected peer and exchanges block cache info with it
 */
final class PeerCache {
    /**
     * Remote service structures
     */
    RangeList sourceBlocks = new RangeList();
    RangeList downloadBlocks = new RangeList();
    final BoostService service;
    BluetoothConnection connection;
    PeerEventListener eventListener;
    Handler handler;
    boolean metaSent;
    /**
     * Outgoing queue status
     */
    PriorityBlockingQueue<Integer> deferredTokens;
    PriorityBlockingQueue<Integer> readyTokens;
    /**
     * Finite state machine variables
     */
    String sourceKey;
    String downloadKey;
    long uploadRate;
    long timeout = 3000;
    long lastReceived;
    final CacheManager manager;
    private CommandHandler commandHandler = new PeerCommandHandler(this);

    public PeerCache(BoostService service, CacheManager manager, BluetoothConnection connection, PeerEventListener listener) {
        deferredTokens = new PriorityBlockingQueue<>(100, Collections.reverseOrder());
        readyTokens = new PriorityBlockingQueue<>();

        this.service = service;
        this.manager = manager;
        this.connection = connection;

        eventListener = listener;

        handler = new Handler(BackgroundThread.getInstance().getLooper());

        connection.registerCommand((byte) 12, new StopDownloadFactory(), this.commandHandler);
        connection.registerCommand((byte) 23, new StopDownloadHlsSegmentFactory(), this.commandHandler);
        connection.registerCommand((byte) 3, new StartDownloadFactory(), this.commandHandler);
        connection.registerCommand((byte) 5, new AdvertiseRangesFactory(), this.commandHandler);
        connection.registerCommand((byte) 7, new PushRangeFactory(this.service), this.commandHandler);
        connection.registerCommand((byte) 19, new AdvertiseUrgentRangeFactory(), this.commandHandler);
        connection.registerCommand((byte) 20, new AdvertiseCurrentRangeFactory(), this.commandHandler);
        connection.registerCommand((byte) 21, new FetchMetadataFactory(), this.commandHandler);
    }

    private boolean isOwnRange(ByteRange range) {
        if (downloadKey != null && range.getSource().equals(downloadKey)) {
            synchronized (downloadBlocks) {
                return downloadBlocks.containsRange(range.getStart(), range.getEnd());
            }
        } else if (sourceKey != null && range.getSource().equals(sourceKey)) {
            synchronized (sourceBlocks) {
                return sourceBlocks.containsRange(range.getStart(), range.getEnd());
            }
        } else {
            return false;
        }
    }

    private boolean isSourceKey(String key) {
        if (sourceKey == null) {
            return false;
        } else {
            return key.equals(sourceKey);
        }
    }

    /**
     * Reset the token queue
     */
    public final void clearTokens() {
        deferredTokens.clear();
        readyTokens.clear();
        readyTokens.put(-1);
    }

    /**
     * Advertise the current range of bytes to the peer
     *
     * @param start - the start of the range
     * @param end   - the end of the range
     */
    public final void requestRange(long start, long end) {
        AdvertiseCurrentRangeCommand cmd = new AdvertiseCurrentRangeCommand(start, end);
        this.connection.sendAsync(cmd);
    }

    /**
     * Start downloading a key
     *
     * @param key - the key to start downloading
     */
    public final void startDownload(String key) {
        StartDownloadCommand cmd = new StartDownloadCommand(key);
        // Set before the request: the peer's metadata (type 21) can arrive before the answer wakes us.
        String previousKey = downloadKey;
        downloadKey = key;
        if (!this.connection.sendRequest(cmd)) {
            downloadKey = previousKey;
            AppLogger.error(CacheManager.class, "Error while sending a StartDownloadCmd to  " + this.connection.getAddress());
        } else {
            synchronized (downloadBlocks) {
                downloadBlocks.clear();
                downloadBlocks.addAll(cmd.ranges);
            }
            this.eventListener.onStart(this.connection);
            this.eventListener.onBlockInfo(key, cmd.ranges);
        }
    }

    /**
     * Sign that a certain set of byte ranges are ready for download
     *
     * @param url  - the cache key or stream name
     * @param start  - the start of the range
     * @param end - the end of the range
     */
    public final void queueTokens(String url, long start, long end) {



        if (isSourceKey(url)) {
            int startBlock = (int) (start / 512000);
            int endBlock = (int) (end / 512000);

            for (int i = startBlock; i <= endBlock; i++) {
                if (!readyTokens.isEmpty() && readyTokens.peek() > i) {
                    deferredTokens.put(i);
                } else {
                    readyTokens.put(i);
                }
            }
        }
    }

    public final void sendBlockInfo(String key, RangeList ranges) {
        long uploadRate = this.service.getBinder().getOwnUploadRate();

        boolean forIncoming = this.sourceKey != null ? this.sourceKey.equals(key) : false;
        AdvertiseRangesCommand cmd = new AdvertiseRangesCommand(ranges, forIncoming, uploadRate);
        connection.sendAsync(cmd);
    }

    public final void sendMeta(String key, Tag tag) {
        if (!metaSent && sourceKey != null && key.equals(sourceKey)) {
            FetchMetadataCommand fmCmd = new FetchMetadataCommand(tag.getContentType(), tag.getSize());
            connection.sendAsync(fmCmd);
            metaSent = true;
        }
    }

    /**
     * Push a set of bytes once the connection's queue is available
     *
     * @param range    - the object that describes where the pushed bytes are from
     * @param cmd      - the command carrying the pushed bytes
     * @throws InterruptedException - if this thread is interrupted while waiting for the connection to become available
     */
    public final void pushBlock(ByteRange range, PushRangeCommand cmd) throws InterruptedException {
        if (isSourceKey(range.getSource()) && !isOwnRange(range)) {
            while (this.connection != null && !this.connection.isQueueAvailable()) {
                this.connection.waitForQueue();
            }

            if (connection != null)
                this.connection.sendAsync(cmd);
        }
    }

    public final void sendRangeRequest(long start, long end) {
        AdvertiseUrgentRangeCommand cmd = new AdvertiseUrgentRangeCommand(start, end);
        connection.sendAsync(cmd);
    }

    /**
     * Stop downloading
     */
    public final void stopDownload() {
        Runnable stopDownloadSync = new Runnable() {
            @Override
            public void run() {
                StopDownloadCommand cmd = new StopDownloadCommand();
                connection.sendRequest(cmd);
            }
        };

        new Thread(stopDownloadSync).start();

        downloadKey = null;
        eventListener.onStop(connection);
    }

    public final void stopPush() {
        Runnable stopPushSync = new Runnable() {
            @Override
            public void run() {
                StopDownloadHlsSegmentCommand cmd = new StopDownloadHlsSegmentCommand();
                connection.sendRequest(cmd);
            }
        };

        new Thread(stopPushSync).start();
        downloadKey = null;
    }

    /**
     * Query the number of tokens in the queue
     *
     * @return the number of tokens that are ready to be sent
     */
    public final int tokenCount() {
        return readyTokens.size();
    }

    /**
     * Query the peer's upload rate
     *
     * @return the upload rate in bit/s the peer last advertised
     */
    public final long getUploadRate() {
        return uploadRate;
    }
}
