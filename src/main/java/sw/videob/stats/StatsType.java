/*
 * Lists the stats series, each tied to one aggregate kind: the byte and shared-video counts use
 * SUM, the speeds use AVERAGE, and no series uses MAX.
 */
package sw.videob.stats;

/**
 * The series StatsCollector keeps: byte counters are summed, speeds averaged. Each series is
 * stored in its own file under &lt;cacheDir&gt;/stats/.
 */
public enum StatsType {
    DOWNLOADED_BYTES_FROM_BLUETOOTH_NETWORK(AggregateType.SUM),
    DOWNLOADED_BYTES_FROM_BLUETOOTH_NETWORK_WHILE_ON_MOBILE_NETWORK(AggregateType.SUM),
    DOWNLOADED_BYTES_FROM_BLUETOOTH_FOR_VIDEO_IT_JOINS_WHILE_ON_MOBILE_NETWORK(AggregateType.SUM),
    DOWNLOADED_BYTES_FROM_MOBILE_NETWORK(AggregateType.SUM),
    DOWNLOADED_BYTES_FROM_WIFI_NETWORK(AggregateType.SUM),
    UPLOADED_BYTES_TO_BLUETOOTH_NETWORK(AggregateType.SUM),
    SHARED_VIDEOS(AggregateType.SUM),
    SERVED_BYTES_FROM_CACHE_WHILE_ON_MOBILE_NETWORK(AggregateType.SUM),
    SERVED_BYTES_FROM_CACHE_WHILE_ON_WIFI_NETWORK(AggregateType.SUM),
    AVERAGE_BLUETOOTH_UPLOAD_SPEED(AggregateType.AVERAGE),
    AVERAGE_BLUETOOTH_DOWNLOAD_SPEED(AggregateType.AVERAGE),
    AVERAGE_MOBILE_DOWNLOAD_SPEED(AggregateType.AVERAGE),
    AVERAGE_WIFI_DOWNLOAD_SPEED(AggregateType.AVERAGE),
    AVERAGE_DUAL_DOWNLOAD_SPEED(AggregateType.AVERAGE),
    AVERAGE_SMART_DUAL_DOWNLOAD_SPEED(AggregateType.AVERAGE),
    AVERAGE_BOOSTED_DOWNLOAD_SPEED_WHILE_ON_MOBILE(AggregateType.AVERAGE),
    AVERAGE_BOOSTED_DOWNLOAD_SPEED_WHILE_ON_WIFI(AggregateType.AVERAGE);

    final AggregateType aggregate;

    StatsType(AggregateType aggregate) {
        this.aggregate = aggregate;
    }

    public AggregateType getAggregate() {
        return this.aggregate;
    }

    /**
     * The file name is the constant's name lowercased plus .rrd, e.g. SHARED_VIDEOS gives
     * shared_videos.rrd, so renaming a constant changes its file name.
     */
    public String getFileName() {
        return name().toLowerCase() + ".rrd";
    }

    /**
     * values() returns a new array in declaration order on each call, so a caller can change it
     * without affecting the enum.
     */
    public static StatsType[] getAll() {
        return values();
    }
}
