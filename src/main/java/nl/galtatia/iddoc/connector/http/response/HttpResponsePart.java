package nl.galtatia.iddoc.connector.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.LineReader;
import nl.galtatia.iddoc.connector.http.util.SizeLimitedInputStream;

/**
 * An application/http MIME part: a wrapped HTTP response with its status line, headers and an
 * optional body.
 */
public class HttpResponsePart extends MimeResponsePart {
    private final int statusCode;
    private final String responseMessage;
    private final MimeResponsePart content;

    /**
     * A malformed status line throws IllegalArgumentException, not IOException.
     */
    protected HttpResponsePart(final Map<String, List<String>> headers, final InputStream stream) throws IOException {
        super(headers);

        // Status line, for example "HTTP/1.1 201 Created"
        final String statusLine = new LineReader(stream).readLine();
        // Limit 3 keeps a reason phrase with spaces whole; a null line, from an exhausted stream,
        // gives an empty array and fails the check below.
        final String[] status = statusLine == null ? new String[0] : statusLine.split(" ", 3);
        // Version and code are required; the reason phrase is optional.
        if (status.length < 2 || !status[0].startsWith("HTTP/")) {
            throw new IllegalArgumentException("Malformed status line in wrapped HTTP response: " + statusLine);
        }
        try {
            statusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed status code in wrapped HTTP response: " + statusLine, e);
        }
        // A missing reason phrase gives an empty string, not null.
        responseMessage = status.length > 2 ? status[2] : "";

        // A body is only present when the wrapped response names its type and is not empty.
        final Map<String, List<String>> innerHeaders = readHeaders(stream);
        // -1 means no length was given; the body then runs to the end of the stream.
        final long contentLength = getContentLengthFromHeaders(innerHeaders);
        if (getContentTypeFromHeaders(innerHeaders, false) == null || contentLength == 0) {
            content = null;
        } else {
            // With a known length, the inner part reads at most contentLength bytes from the
            // stream.
            content = partWithContentTypeFromStream(innerHeaders,
                    contentLength == -1 ? stream : new SizeLimitedInputStream(stream, contentLength));
        }
    }

    /**
     * @return the body of the wrapped response, or null when it has none
     */
    public MimeResponsePart getContent() {
        return content;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
