/*
 * Maximum kind, stored as id 1; each createFunction call builds a new MaxFunction.
 */
package sw.videob.stats;

/**
 * The maximum kind of AggregateType.
 */
final class MaxAggregate extends AggregateType {
    MaxAggregate() {
        super(1);
    }

    @Override
    ConsolidationFunction createFunction() {
        return new MaxFunction(this, this);
    }
}
