package nl.galtatia.iddoc.connector.http.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads lines one byte at a time, so the stream is left right after the line end and several
 * readers can take turns on the same stream.
 */
public class LineReader {
    private final InputStream in;

    public LineReader(InputStream in) {
        this.in = in;
    }

    /**
     * @return the next line without its LF or CRLF ending, or null at the end of the stream
     */
    public String readLine() throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads single bytes so nothing past the LF is taken from the stream, which the next
        // reader would otherwise lose.
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        // A last line without LF is still returned. Null comes only when the stream ends before
        // any byte of the line.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        final byte[] bytes = line.toByteArray();
        // Only one trailing CR is removed: "ab\r\n" gives "ab", and a CR elsewhere in the line is
        // kept.
        final int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
