package sw.videob.stats;

import java.util.Arrays;

/**
 * The kinds of aggregate a series can keep. Each kind is a single instance, compared with ==, and
 * its id is what the stats files store to name the consolidation function.
 */
public abstract class AggregateType {
    public static final AggregateType SUM = new SumAggregate();
    public static final AggregateType MAX = new MaxAggregate();
    public static final AggregateType AVERAGE = new AverageAggregate();

    final int id;

    AggregateType(int id) {
        this.id = id;
    }

    abstract ConsolidationFunction createFunction();

    static Iterable<AggregateType> all() {
        return Arrays.asList(SUM, MAX, AVERAGE);
    }
}
