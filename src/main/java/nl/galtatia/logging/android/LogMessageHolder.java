package nl.galtatia.logging.android;

import com.google.gson.Gson;

import java.io.Serializable;

import nl.galtatia.logging.data.LogMessage;

/**
 * The message is transient, so a serialized holder comes back without a message and getMessage
 * returns null.
 */
class LogMessageHolder implements Serializable {
    private static final Gson gson = createGson();
    private transient LogMessage message;

    LogMessageHolder(LogMessage message) {
        this.message = message;
    }

    private static Gson createGson() {
        try {
            return new Gson();
        } catch (Exception e) {
            return null;
        }
    }

    public LogMessage getMessage() {
        return message;
    }
}
