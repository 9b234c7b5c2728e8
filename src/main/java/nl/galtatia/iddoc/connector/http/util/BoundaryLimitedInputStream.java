package nl.galtatia.iddoc.connector.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Gives the bytes of the underlying stream up to, not including, the next CRLF "--" boundary
 * delimiter, and leaves that delimiter unread so the boundary line can still be found. Looking ahead
 * needs mark/reset on the underlying stream.
 */
public class BoundaryLimitedInputStream extends InputStream {
    private final InputStream in;
    private final byte[] delimiter;
    private boolean ended = false;

    public BoundaryLimitedInputStream(InputStream in, String boundary) {
        this.in = in;
        this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int read() throws IOException {
        // Once the delimiter or end of stream is seen, every later call gives -1 without touching
        // the underlying stream.
        if (ended) {
            return -1;
        }
        if (!in.markSupported()) {
            throw new IOException("Underlying stream does not support mark");
        }
        // The mark limit equals the delimiter length, so reset can still go back after a full
        // candidate match. For boundary "abc" the delimiter is "\r\n--abc", 7 bytes.
        in.mark(delimiter.length);
        int b = in.read();
        if (b == delimiter[0]) {
            int matched = 1;
            // The mask is needed because delimiter bytes are signed while read() gives 0 to 255,
            // so a byte above 0x7f would never match. A -1 from read() never matches, so the loop
            // also stops at end of stream.
            while (matched < delimiter.length && in.read() == (delimiter[matched] & 0xff)) {
                matched++;
            }
            // Always rewinds, so a full delimiter stays unread and a partial match consumes only
            // one byte. A delimiter that starts inside a failed match is then still found.
            in.reset();
            if (matched == delimiter.length) {
                ended = true;
                return -1;
            }
            b = in.read();
        }
        if (b == -1) {
            ended = true;
        }
        return b;
    }
}
