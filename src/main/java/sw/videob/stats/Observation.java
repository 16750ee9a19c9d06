/*
 * Holds one timestamped value tagged with its StatsType. The collector argument is not stored.
 */
package sw.videob.stats;

final class Observation {
    StatsType type;
    long timestamp;
    long value;

    Observation(StatsCollector statsCollector, StatsType type, long timestamp, long value) {
        this.type = type;
        this.timestamp = timestamp;
        this.value = value;
    }
}
