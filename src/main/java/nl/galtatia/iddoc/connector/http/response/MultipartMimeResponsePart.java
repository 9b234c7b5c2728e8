package nl.galtatia.iddoc.connector.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.BoundaryLimitedInputStream;
import nl.galtatia.iddoc.connector.http.util.LineReader;
import nl.galtatia.iddoc.connector.http.util.SizeLimitedInputStream;

/**
 * MIME part that represents a multipart/mixed MIME container and the
 * MIME parts it contains.
 */
public class MultipartMimeResponsePart extends MimeResponsePart {
    final List<MimeResponsePart> parts = new LinkedList<>();

    /**
     * Creates a new MIME part.
     *
     * @param headers previously parsed headers
     * @param stream inputstream to read from
     *
     * @throws java.io.IOException in case the MIME part cannot be parsed
     */
    public MultipartMimeResponsePart(final Map<String, List<String>> headers,
                                     final InputStream stream) throws IOException {
        super(headers);

        // Throws IllegalArgumentException unless the part is multipart/mixed with a boundary
        // attribute.
        final String boundary = parseBoundary();

        // Each pass skips to the next boundary, then reads one part's headers and body. The loop
        // ends at the closing boundary, which has "--" after it.
        while (!skipToBoundary(stream, boundary)) {
            final Map<String, List<String>> partHeaders = readHeaders(stream);
            final InputStream embedded;
            final long contentLength = getContentLengthFromHeaders(partHeaders);
            // Without Content-Length, the body is assumed to run up to the next boundary line.
            // With it, exactly that many bytes are read.
            if (-1 == contentLength) {
                embedded = new BoundaryLimitedInputStream(stream, boundary);
            } else {
                embedded = new SizeLimitedInputStream(stream, contentLength);
            }

            // The nested part must not read past its limited stream, otherwise the next boundary
            // would be consumed.
            parts.add(partWithContentTypeFromStream(partHeaders, embedded));
        }
    }

    /**
     * Finds and returns the boundary that separates the various MIME parts. This boundary
     * can be found in the content-type header of this MIME part.
     *
     * @return the boundary
     */
    private String parseBoundary() {
        final String contentType = getContentTypeFromHeaders(getHeaders(), true);
        if (contentType == null || !contentType.startsWith("multipart/mixed")) {
            throw new IllegalArgumentException("Not a multipart/mixed MIME part");
        }

        final String[] parts = contentType.split(";");
        for (String part : parts) {
            part = part.trim();
            // A quoted value, boundary="abc", is unquoted; the value may contain "=".
            if (part.startsWith("boundary")) {
                final String[] boundaryParts = part.split("=", 2);
                if (boundaryParts.length == 2) {
                    return boundaryParts[1].trim().replace("\"", "");
                }
            }
        }
        throw new IllegalArgumentException("Unable to parse boundary from header: " + contentType);
    }

    /**
     * Get the content of this MIME part. This should be an array of MIME parts,
     * parsed from the content of this part based on the boundary parsed from the
     * content type.
     *
     * @return The MIME parts that make up the content of this part.
     */
    public List<MimeResponsePart> getContent() {
        return parts;
    }

    /**
     * Searches the specified stream for the specified boundary. If found, the stream
     * will be positioned at the start of the part that follows the boundary that was not
     * the final delimiting boundary.
     * If the final delimiting boundary is found, the stream will be positioned after it.
     *
     * @param in stream to read from
     * @param boundary the boundary to search for
     *
     * @return true if the final delimiting boundary has been found, false otherwise
     * @throws java.io.IOException in case the stream cannot be read
     */
    private boolean skipToBoundary(final InputStream in, final String boundary) throws IOException {
        final LineReader reader = new LineReader(in);
        final String endBoundary = "--" + boundary;
        // Lines must match exactly, so trailing whitespace after a boundary is not recognised.
        final String finalBoundary = "--" + boundary + "--";

        while (true) {
            final String line = reader.readLine();
            if (null == line) {
                // End of stream before the closing boundary is treated as malformed input.
                throw new IllegalArgumentException("Malformed MIME content while searching for boundary");
            } else if (line.equals(endBoundary)) {
                break;
            } else if (line.equals(finalBoundary)) {
                return true;
            }
        }
        return false;
    }
}
