package nl.galtatia.iddoc.connector.http.request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A request body together with the MIME headers that describe it.
 */
public interface MimeRequestPart {
    Map<String, String> getHeaders();

    /**
     * Writes the body only; the caller writes the headers from getHeaders.
     */
    void writeContent(OutputStream out) throws IOException;
}
