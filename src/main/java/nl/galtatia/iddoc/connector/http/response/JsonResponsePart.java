/*
 * Reads a MIME part's whole body in the constructor and parses it as one JSON object, so a body
 * that is not an object fails there with a JSONException.
 */
package nl.galtatia.iddoc.connector.http.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MIME part whose content, read until the stream ends, is a JSON object.
 */
public class JsonResponsePart extends MimeResponsePart {
    private final JSONObject content;

    protected JsonResponsePart(final Map<String, List<String>> headers, final InputStream stream) throws IOException, JSONException {
        super(headers);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        // Only count bytes per read are kept, and the body is decoded once at the end, so a UTF-8
        // character split across two chunks still decodes intact.
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        content = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    public JSONObject getContent() {
        return content;
    }
}
