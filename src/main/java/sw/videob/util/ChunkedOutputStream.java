package sw.videob.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputStream extends BufferedOutputStream {

    private static final int CHUNK_SIZE = 1000;

    public ChunkedOutputStream(OutputStream out, int size) {
        super(out, CHUNK_SIZE);
    }

    @Override
    public final void write(byte[] buff) throws IOException {
        // Routed through the three-argument write so the chunking below applies.
        super.write(buff, 0, buff.length);
    }

    @Override
    public final synchronized void write(byte[] buff, int off, int len) throws IOException {
        //check to see if we need to split the write. If so, attemp to do writes
        //that do not exceed the buffer size.
        if (count + len < buf.length) {
            super.write(buff, off, len);
        }
        else {
            int written = buf.length - count;
            super.write(buff, off, written);
            while (written < len) {
                int towrite = len - written;
                if (towrite > buf.length) {
                    //This is as much as we can write in one call
                    super.write(buff, off + written, buf.length);
                    written += buf.length;
                }
                else {
                    super.write(buff, off + written, towrite);
                    written += towrite;
                }
            }
        }
    }
}
