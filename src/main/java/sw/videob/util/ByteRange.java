package sw.videob.util;

/**
 * A range of bytes of one source (cache key). start and end are both inclusive.
 */
public final class ByteRange {
    private final String source;
    private final long start;
    private final long end;

    public ByteRange(String source, long start, long end) {
        this.source = source;
        this.start = start;
        this.end = end;
    }

    public final String getSource() {
        return source;
    }

    public final long getStart() {
        return start;
    }

    public final long getEnd() {
        return end;
    }
}
