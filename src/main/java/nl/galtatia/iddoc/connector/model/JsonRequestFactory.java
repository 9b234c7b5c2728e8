/*
 * Builds an HttpRequest for a path resolved against the configured base URL, optionally carrying a
 * JSON body. When json is null no request part is passed; otherwise an anonymous MimeRequestPart
 * supplies an application/json Content-Type header and writes the object's string form to the
 * output stream.
 */
package nl.galtatia.iddoc.connector.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;

import org.json.JSONObject;

abstract class JsonRequestFactory {
    static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    static HttpRequest createRequest(String path, JSONObject json, ConnectorConfiguration configuration) throws IOException {
        URL baseUrl = configuration.getBaseURL();
        try {
            // The path is resolved by java.net.URL rules. If resolution throws, the error is only
            // logged and the request goes to the unresolved base URL.
            baseUrl = new URL(baseUrl, path);
        } catch (MalformedURLException e) {
            LOGGER.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }

        return new HttpRequest(baseUrl, configuration, (json == null) ? null : new MimeRequestPart() {
            @Override
            public Map<String, String> getHeaders() {
                // A fresh map is built on every call, so a caller may modify the returned headers.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public void writeContent(OutputStream out) throws IOException {
                // The writer uses the platform default charset. It is flushed but not closed:
                // without the flush, characters still buffered in the writer would not reach out,
                // and closing would also close the caller's stream.
                OutputStreamWriter osw = new OutputStreamWriter(out);
                osw.write(json.toString());
                osw.flush();
            }
        });
    }
}
