/*
 * Serialises a log message to JSON with Gson, writing every byte array as a Base64 string, and
 * POSTs it to the URL held by the shared LoggerConfiguration. The Gson instance is built once, in
 * the constructor, and only when logging is enabled at that moment. Network and setup failures are
 * logged as warnings and never reach the caller.
 */
package nl.galtatia.logging.android;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.logging.data.LogMessage;

class LogPoster {
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    private final Gson gson;
    private final LoggerConfiguration configuration;

    LogPoster() {
        configuration = LoggerConfiguration.getInstance();
        // Gson exists only if logging was enabled when this poster was built; a poster made while
        // disabled keeps null and never posts, even after logging is enabled.
        gson = configuration.isEnabled() ? createGson() : null;
    }

    /**
     * The type-hierarchy adapter makes Gson use Base64 text for byte[] instead of a JSON array of
     * numbers; if building fails, null is returned and postLogMessage then does nothing.
     */
    private Gson createGson() {
        Gson rv;
        try {
            rv = new GsonBuilder()
                    .registerTypeHierarchyAdapter(byte[].class, new ByteArrayAdapter())
                    .create();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to create GSON object", e);
            rv = null;
        }
        return rv;
    }

    void postLogMessage(LogMessage logMessage) {
        // The enabled flag is read again on each call, so disabling the configuration stops later
        // posts.
        if (configuration.isEnabled() && gson != null) {
            postJson(gson.toJson(logMessage));
        }
    }

    /**
     * Posts the JSON to the configured URL, logging and swallowing I/O failures.
     */
    void postJson(String json) {
        URL url;
        HttpURLConnection urlConnection = null;
        try {
            url = configuration.getUrl();
            urlConnection = (HttpURLConnection) url.openConnection();
            // The UTF-8 bytes are built first because fixed-length streaming mode needs the exact
            // body length up front to send it as Content-Length without buffering or chunking.
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream())) {
                out.write(bytes);
                out.flush();
            }
            // Reading the response code completes the exchange; only the status is logged and the
            // response body is not read.
            int responseCode = urlConnection.getResponseCode();
            logger.fine("LogPoster.postLog: sent analytics, response code: " + responseCode);
        } catch (NullPointerException | IOException | ClassCastException | AssertionError e) {
            logger.warning("LogPoster.postLog: " + e.getMessage());
        } finally {
            // Runs on success and failure alike so the connection is released; a failure here is
            // only logged.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    logger.warning("LogPoster.postLog: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Uses NO_WRAP both ways so the text has no line breaks and round-trips exactly; for example
     * bytes {1, 2, 3} become "AQID".
     */
    private static class ByteArrayAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String base64 = json.getAsString();
            return Base64.decode(base64, Base64.NO_WRAP);
        }

        public JsonElement serialize(byte[] data, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(data, Base64.NO_WRAP));
        }
    }
}
