/*
 * Turns any object into JSON with Gson and labels it application/json. Serialization happens when
 * writeContent runs, so the object's state at that moment is what gets sent.
 */
package nl.galtatia.iddoc.connector.http.request;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME part holding an object written as JSON, one member per field.
 */
public class JsonRequestPart implements MimeRequestPart {
    private final Object content;

    public JsonRequestPart(Object content) {
        this.content = content;
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        // A new Gson is made on each call, and the JSON text is sent as UTF-8 bytes.
        out.write(new Gson().toJson(content).getBytes(StandardCharsets.UTF_8));
    }
}
