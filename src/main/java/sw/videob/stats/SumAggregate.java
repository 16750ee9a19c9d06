package sw.videob.stats;

/**
 * The sum kind of AggregateType.
 */
final class SumAggregate extends AggregateType {
    SumAggregate() {
        super(0);
    }

    @Override
    ConsolidationFunction createFunction() {
        return new SumFunction(this, this);
    }
}
