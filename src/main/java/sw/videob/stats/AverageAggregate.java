/*
 * Average kind, stored as id 2; each createFunction call builds a new AverageFunction.
 */
package sw.videob.stats;

/**
 * The average kind of AggregateType.
 */
final class AverageAggregate extends AggregateType {
    AverageAggregate() {
        super(2);
    }

    @Override
    ConsolidationFunction createFunction() {
        return new AverageFunction(this, this);
    }
}
