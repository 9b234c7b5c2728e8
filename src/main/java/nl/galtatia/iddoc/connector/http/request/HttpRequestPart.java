/*
 * Wraps one request as an application/http part of a batch. getHeaders gives the outer part's
 * headers, while writeContent writes the request line, then the body part's own headers and a
 * blank line, and then has the body write itself.
 */
package nl.galtatia.iddoc.connector.http.request;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.HttpRequest;

/**
 * One HTTP request wrapped as an application/http MIME part of a batch: the request line, the
 * body's headers, a blank line and the body.
 */
public class HttpRequestPart implements MimeRequestPart {
    private final String method;
    private final String path;
    private final MimeRequestPart body;

    public HttpRequestPart(String method, String path, MimeRequestPart body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put(HttpRequest.HTTP_HEADER_CONTENT_TYPE, HttpRequest.CONTENT_TYPE_HTTP);
        // Marked binary because the body's bytes are written as they are, with no transfer
        // encoding.
        headers.put("Content-Transfer-Encoding", "binary");
        return headers;
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        final StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(path).append(' ').append(HttpRequest.HTTP_VERSION)
                .append(HttpRequest.HTTP_NEWLINE);
        // The body's headers, such as its content type, become the wrapped request's headers.
        for (Map.Entry<String, String> header : body.getHeaders().entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append(HttpRequest.HTTP_NEWLINE);
        }
        // The blank line ends the header block; without it the receiver would read the body as
        // more headers.
        head.append(HttpRequest.HTTP_NEWLINE);
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        // The head is written first so that the request line and headers come before the body
        // bytes.
        body.writeContent(out);
    }
}
