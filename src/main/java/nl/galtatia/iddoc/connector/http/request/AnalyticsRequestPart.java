/*
 * Wraps one LogMessage as a single analytics event and writes it as the UTF-8 JSON body of a MIME
 * request part. The constructor builds the event list. writeContent creates a Gson instance that
 * turns byte arrays into Base64 strings and serializes the whole list. getHeaders declares the
 * JSON content type.
 */
package nl.galtatia.iddoc.connector.http.request;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.logging.data.ReadIDAnalyticsEvent;

public class AnalyticsRequestPart implements MimeRequestPart {
    private final List<ReadIDAnalyticsEvent<LogMessage>> events;

    public AnalyticsRequestPart(LogMessage message) {
        events = new ArrayList<>();
        // The event gets the message identifier as its id, the fixed value "1", the current
        // wall-clock time in milliseconds and the type name "LogMessage"; the list holds only this
        // one event.
        events.add(new ReadIDAnalyticsEvent<>(
                message.getIdentifier().toString(),
                "1",
                System.currentTimeMillis(),
                "LogMessage",
                message)
        );
    }

    /**
     * Converts byte arrays to and from Base64 text with no line breaks, so byte data in an event
     * is written as one JSON string rather than Gson's default array of numbers.
     */
    private static class Base64ByteArrayAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException {
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }

    private Gson createGson() {
        final GsonBuilder builder = new GsonBuilder();
        final Base64ByteArrayAdapter base64Adapter = new Base64ByteArrayAdapter();
        builder.registerTypeHierarchyAdapter(byte[].class, base64Adapter);
        return builder.create();
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public void writeContent(final OutputStream out) throws IOException {
        final Gson gson = createGson();
        // A new Gson is built on every call, and because the list is serialized, the body is a
        // JSON array even for a single event.
        out.write(gson.toJson(events).getBytes(StandardCharsets.UTF_8));
    }
}
