/*
 * Keeps the largest sample seen and saves or restores it as a single long.
 */
package sw.videob.stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MaxFunction extends ConsolidationFunction {
    private long max;

    MaxFunction(MaxAggregate aggregate, AggregateType type) {
        super(type);
    }

    @Override
    public final long getValue() {
        return max;
    }

    @Override
    public final void update(long value) {
        // max starts at 0 and reset does not clear it, so a new window reports the largest value
        // since creation or load, and all-negative samples report 0.
        if (max < value) {
            max = value;
        }
    }

    @Override
    public final void readState(DataInputStream in) throws IOException {
        max = in.readLong();
    }

    @Override
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeLong(max);
    }

    @Override
    public final void reset() {
    }
}
