package sw.videob.stats;

/**
 * Holds one value recorded at a given timestamp for one stats type.
 */
final class Observation {
    StatsType archive;
    long timestamp;
    long value;

    Observation(StatsCollector statsCollector, StatsType archive, long timestamp, long value) {
        this.archive = archive;
        this.timestamp = timestamp;
        this.value = value;
    }
}
