/*
 * Base for per-window aggregators: update feeds a sample, getValue reports the result, and reset
 * clears state for the next window. writeTo stores the type id followed by the subclass state.
 * readFrom reads the id back, builds a fresh function for the matching AggregateType, and loads
 * its state.
 */
package sw.videob.stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class ConsolidationFunction {
    AggregateType type;

    public ConsolidationFunction(AggregateType type) {
        this.type = type;
    }

    public static final ConsolidationFunction readFrom(DataInputStream in) throws IOException {
        ConsolidationFunction func = null;

        int id = in.readInt();
        // Searches every known type for the stored id. An id that matches none leaves func null
        // and raises IOException.
        for (AggregateType type : AggregateType.all()) {
            if (type.id == id) {
                func = type.createFunction();
                func.readState(in);
                break;
            }
        }
        if (func == null) {
            throw new IOException("Unknown consolidation function");
        }

        return func;
    }

    /**
     * Writes the id and the state in the order readFrom reads them.
     */
    final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(type.id);
        writeState(out);
    }

    abstract long getValue();
    abstract void update(long value);
    /**
     * No-op defaults, so a subclass with no state writes only its id.
     */
    void readState(DataInputStream in) throws IOException{}
    void writeState(DataOutputStream out) throws IOException{}

    abstract void reset();
}
