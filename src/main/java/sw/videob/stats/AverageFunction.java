/*
 * Consolidates a window into the integer mean of its samples, keeping a running sum and count that
 * are cleared by reset and saved or restored as two longs.
 */
package sw.videob.stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class AverageFunction extends ConsolidationFunction {
    private long sum;
    private long count;

    AverageFunction(AverageAggregate aggregate, AggregateType type) {
        super(type);
    }

    @Override
    public final long getValue() {
        // Integer division truncates, so samples 3 and 4 give 7 / 2 = 3. With count 0 it throws
        // ArithmeticException.
        return sum / count;
    }

    @Override
    public final void update(long value) {
        sum += value;
        count++;
    }

    @Override
    public final void readState(DataInputStream in) throws IOException {
        sum = in.readLong();
        count = in.readLong();
    }

    @Override
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeLong(sum);
        out.writeLong(count);
    }

    @Override
    public final void reset() {
        sum = 0;
        count = 0;
    }
}
