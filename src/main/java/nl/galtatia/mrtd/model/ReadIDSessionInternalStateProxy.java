package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Access to the internal state of a {@link ReadIDSession}: values the SDK keeps per session
 * under a key (retry state, caches, the log message) that are not part of its public data.
 */
public final class ReadIDSessionInternalStateProxy {
    /**
     * Returns null both for a missing key and for a key stored with null.
     */
    public static Serializable getInternalState(ReadIDSession session, String key) {
        return session.getInternalState().get(key);
    }

    /**
     * Setting a key again replaces its earlier value.
     */
    public static void setInternalState(ReadIDSession session, String key, Serializable value) {
        session.getInternalState().put(key, value);
    }
}
