package nl.galtatia.iddoc.connector.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.LineReader;

import org.json.JSONException;

/**
 * Base class for MIME parts parsed from a response.
 */
public abstract class MimeResponsePart {

    final Map<String, List<String>> headers;

    /**
     * Creates a new MIME part.
     *
     * @param headers previously parsed headers
     */
    protected MimeResponsePart(final Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /**
     * Finds and returns the value of the content-length header in the MIME headers.
     *
     * @param headers previously parsed headers
     * @return value of the content-length header in the MIME headers, or -1 if no header has been found
     */
    protected static long getContentLengthFromHeaders(final Map<String, List<String>> headers) {
        // The header lookup is case sensitive, so a header named "content-length" is not found.
        // When there are several values, the last one wins.
        if (headers.containsKey("Content-Length")) {
            final List<String> values = headers.get("Content-Length");
            if (!values.isEmpty()) {
                final String value = values.get(values.size() - 1);
                if (value != null) {
                    // A value that is not numeric makes this throw NumberFormatException.
                    return Long.parseLong(value);
                }
            }
        }
        return -1;
    }

    /**
     * Finds and returns the value of the content-type header in the MIME headers, optionally
     * including all attributes
     *
     * @param headers previously parsed headers
     * @param keepAttributes if true, also keep attributes of the Content-Type header
     * @return value of the content-type header in the MIME headers, or null if not found
     */
    protected static String getContentTypeFromHeaders(final Map<String, List<String>> headers,
                                                      final boolean keepAttributes) {
        if (headers.containsKey("Content-Type")) {
            // Only the first Content-Type value is used. Without attributes, "multipart/mixed;
            // boundary=x" becomes "multipart/mixed".
            String type = headers.get("Content-Type").get(0);
            if (!keepAttributes && type.contains(";")) {
                final String[] split = type.split(";");
                type = split[0];
            }
            return type;
        }
        return null;
    }

    /**
     * Creates a new MIME part based on the value of the content-type header in the specified headers.
     *
     * @param headers previously parsed headers
     * @param stream input stream that contains the raw encoded data
     * @return the mime part with the specified type, image or otherwise
     * @throws IOException in case of a parse failure
     */
    public static MimeResponsePart partWithContentTypeFromStream(final Map<String, List<String>> headers,
                                                                 final InputStream stream) throws IOException {
        final String contentType = getContentTypeFromHeaders(headers, false);
        if (null == contentType) {
            throw new IllegalArgumentException(
                    "No Content-Type header, unable to determine type of MIME part");
        }

        // Matching here is exact and case sensitive, while BitmapResponsePart compares ignoring
        // case. Image types listed here must also be handled in BitmapResponsePart.
        if ("application/http".equals(contentType)) {
            return new HttpResponsePart(headers, stream);
        } else if ("application/json".equals(contentType)) {
            try {
                return new JsonResponsePart(headers, stream);
            } catch (JSONException e) {
                throw new IOException("Unable to parse JSON response", e);
            }
        } else if ("image/jpeg".equals(contentType)
                || "image/png".equals(contentType)
                || BitmapResponsePart.JPEG2000_MIME_TYPE.equals(contentType)
                || BitmapResponsePart.JPEG2000_ALT_MIME_TYPE.equals(contentType)
                || BitmapResponsePart.WSQ_MIME_TYPE.equals(contentType)) {
            return new BitmapResponsePart(headers, stream);
        } else if (contentType.startsWith("multipart/mixed")) {
            return new MultipartMimeResponsePart(headers, stream);
        } else if ("text/plain".equals(contentType)) {
            return new TextResponsePart(headers, stream);
        } else if ("application/octet-stream".equals(contentType)) {
            return new BinaryResponsePart(headers, stream);
        } else {
            throw new IllegalArgumentException("Unknown content type: " + contentType);
        }
    }

    /**
     * Parses the headers of a single MIME part from the given stream.
     *
     * @param stream the input stream from which to read the headers.
     * @return the MIME headers
     * @throws java.io.IOException in case the headers cannot be read
     */
    protected static Map<String, List<String>> readHeaders(final InputStream stream) throws IOException {
        // Reads header lines until the first empty line, which leaves the stream at the start of
        // the body.
        final Map<String, List<String>> headers = new HashMap<>();

        final LineReader reader = new LineReader(stream);
        while (true) {
            final String line = reader.readLine();
            if (null == line) {
                // End of stream before the blank line means the header block is incomplete.
                throw new IllegalArgumentException("Malformed MIME content while parsing headers");
            } else if (line.isEmpty()) {
                break;
            }

            final String[] split = line.split(":");
            // Lines with more than one colon are silently dropped, for example "Date: 10:00".
            // Lines with no colon are dropped too.
            if (2 == split.length) {
                final String key = split[0].trim();
                final String value = split[1].trim();
                // Repeated header names are kept in the order they arrive.
                List<String> values = headers.get(key);
                if (null == values) {
                    values = new ArrayList<>(1);
                    headers.put(key, values);
                }
                values.add(value);
            }
        }

        return headers;
    }

    /**
     * The content type of the MIME part, without attributes.
     *
     * @return the content type, or null if there is no Content-Type header
     */
    public String getContentType() {
        return getContentTypeFromHeaders(headers, false);
    }

    /**
     * Get the MIME part's headers
     *
     * @return the headers
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
