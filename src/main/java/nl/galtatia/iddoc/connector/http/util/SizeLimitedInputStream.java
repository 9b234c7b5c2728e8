/*
 * Wraps a stream so readers see at most the given number of bytes, counting them down in
 * remaining. Reaching zero reads as end of stream, while the underlying stream ending early is an
 * IOException.
 */
package nl.galtatia.iddoc.connector.http.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives exactly the given number of bytes of the underlying stream, then reports its end. Closing
 * it leaves the underlying stream open.
 */
public class SizeLimitedInputStream extends InputStream {
    private final InputStream in;
    private long remaining;
    private long markedRemaining;

    public SizeLimitedInputStream(InputStream in, long size) {
        this.in = in;
        this.remaining = size;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        final int b = in.read();
        if (b == -1) {
            throw new IOException("Stream ended before the announced content length");
        }
        remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // The request is clamped to what is left, e.g. 5 remaining and len 8192 asks for 5; the
        // minimum fits an int because it is never more than len.
        final int count = in.read(b, off, (int) Math.min(len, remaining));
        if (count == -1) {
            throw new IOException("Stream ended before the announced content length");
        }
        remaining -= count;
        return count;
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }

    @Override
    public void mark(int readLimit) {
        in.mark(readLimit);
        // Saving the count with the mark lets reset restore it: marked at 10 remaining, 4 bytes
        // read leave 6, and reset gives 10 again.
        markedRemaining = remaining;
    }

    @Override
    public void reset() throws IOException {
        in.reset();
        remaining = markedRemaining;
    }
}
