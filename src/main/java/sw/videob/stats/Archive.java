package sw.videob.stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One ring buffer of consolidated values. currentIndex is the newest slot, and valid marks which
 * slots hold data.
 */
final class Archive {
    long windowStart;                 //start of the consolidation interval for the most recent slot
    int currentIndex;                 //most recent slot in the ring buffer
    boolean[] valid;                 //which of the values are valid
    long[] values;                    //array of final consolidated values
    ConsolidationFunction function;           //consolidation function
    long step;                        //consolidation period

    Archive(AggregateType aggregate, int len, long step) {
        this.values = new long[len];
        this.valid = new boolean[len];
        this.windowStart = 0;
        this.currentIndex = 0;
        this.step = step;
        this.function = aggregate.createFunction();
    }

    private Archive(long[] values, boolean[] valid, long step, long windowStart, int currentIndex, ConsolidationFunction function) {
        this.values = values;
        this.valid  = valid;
        this.step = step;
        this.windowStart = windowStart;
        this.currentIndex = currentIndex;
        this.function = function;
    }

    /**
     * Read order: slot count, then a valid flag and a value per slot, then step, window start,
     * current index, and finally the function id and state. It must match the order the file was
     * written in.
     */
    static Archive read(DataInputStream in) throws IOException {
        //noinspection UnusedAssignment
        ConsolidationFunction function = null;
        int len = in.readInt();
        boolean[] valids = new boolean[len];
        long[] values = new long[len];
        for (int i = 0; i < len; i++) {
            valids[i] = in.readBoolean();
            values[i] = in.readLong();
        }
        long step = in.readLong();
        long windowStart = in.readLong();
        int currentIndex = in.readInt();

        function = ConsolidationFunction.readFrom(in);

        return new Archive(values, valids, step, windowStart, currentIndex, function);
    }

    /**
     * Writes the archive in the order read expects.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(valid[i]);
            out.writeLong(values[i]);
        }
        out.writeLong(step);
        out.writeLong(windowStart);
        out.writeInt(currentIndex);
        function.writeTo(out);
    }
}
