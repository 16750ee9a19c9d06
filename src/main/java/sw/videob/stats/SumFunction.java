/*
 * Totals the samples of the current window in one long that reset zeroes and that is saved or
 * restored on its own.
 */
package sw.videob.stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SumFunction extends ConsolidationFunction {
    private long sum;

    SumFunction(SumAggregate aggregate, AggregateType type) {
        super(type);
    }

    @Override
    public final long getValue() {
        return sum;
    }

    @Override
    public final void update(long value) {
        // Plain long addition, so a total beyond Long.MAX_VALUE wraps to negative.
        sum += value;
    }

    @Override
    public final void readState(DataInputStream in) throws IOException {
        sum = in.readLong();
    }

    @Override
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeLong(sum);
    }

    @Override
    public final void reset() {
        this.sum = 0;
    }
}
