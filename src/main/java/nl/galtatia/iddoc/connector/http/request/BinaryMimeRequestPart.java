/*
 * Supplies an octet-stream MIME part whose bytes come from a caller's stream and are read only
 * when writeContent runs, so the stream must stay open until the part is written.
 */
package nl.galtatia.iddoc.connector.http.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME part holding raw bytes, copied from the stream when the content is written.
 */
public class BinaryMimeRequestPart implements MimeRequestPart {
    private final InputStream content;

    public BinaryMimeRequestPart(InputStream content) {
        this.content = content;
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        return headers;
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        // Copies 8192-byte chunks until read returns -1; the stream is consumed and not closed, so
        // a second call writes only what is left.
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = content.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
