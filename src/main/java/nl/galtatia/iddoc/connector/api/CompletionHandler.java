package nl.galtatia.iddoc.connector.api;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Receives the session of a successful request; the session may be null when the server sent no
 * body.
 */
public interface CompletionHandler {
    /**
     * Implementations must accept a null session, given when no body came.
     */
    void requestSucceeded(ReadIDSession session);
}
