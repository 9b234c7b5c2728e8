package nl.galtatia.logging.android;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import nl.galtatia.logging.data.LogMessage;

/**
 * The message is not Serializable, so it is written and read back as Gson JSON; a restored holder
 * returns the message it was saved with.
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(gson.toJson(message));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        message = gson.fromJson((String) in.readObject(), LogMessage.class);
    }
}
