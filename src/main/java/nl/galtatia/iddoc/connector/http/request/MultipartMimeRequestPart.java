/*
 * Builds a multipart/mixed body from parts written in the order they were appended. getHeaders
 * advertises the boundary that writeContent uses, and both read the same per-instance field. Each
 * part is written as a "--boundary" line, its headers, a blank line, its content and a line break.
 * A closing "--boundary--" line ends the body.
 */
package nl.galtatia.iddoc.connector.http.request;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.galtatia.iddoc.connector.http.HttpRequest;

/**
 * multipart/mixed container; each appended part is written with its own headers between
 * boundary lines.
 */
public class MultipartMimeRequestPart implements MimeRequestPart {
    /**
     * A random UUID makes it unlikely that the boundary text occurs inside a part's content, where
     * it would end that part early.
     */
    private final String boundary = "batch_" + UUID.randomUUID();
    private final List<MimeRequestPart> parts = new ArrayList<>();

    public void append(MimeRequestPart part) {
        parts.add(part);
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put(HttpRequest.HTTP_HEADER_CONTENT_TYPE, HttpRequest.CONTENT_TYPE_MULTIPART_MIXED + "; boundary=" + boundary);
        return headers;
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        for (MimeRequestPart part : parts) {
            final StringBuilder head = new StringBuilder("--").append(boundary).append(HttpRequest.HTTP_NEWLINE);
            for (Map.Entry<String, String> header : part.getHeaders().entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append(HttpRequest.HTTP_NEWLINE);
            }
            head.append(HttpRequest.HTTP_NEWLINE);
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            part.writeContent(out);
            // Ends the content so that the next delimiter starts on its own line.
            out.write(HttpRequest.HTTP_NEWLINE.getBytes(StandardCharsets.UTF_8));
        }
        // With no parts appended, only this closing delimiter is written.
        out.write(("--" + boundary + "--" + HttpRequest.HTTP_NEWLINE).getBytes(StandardCharsets.UTF_8));
    }
}
