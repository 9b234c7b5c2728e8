package nl.galtatia.iddoc.connector.api;

/**
 * Active Authentication challenge issued by the server for one session.
 */
public interface ActiveAuthenticationChallenge {
    /**
     * The bytes the chip signs during Active Authentication for this session.
     */
    byte[] getChallenge();

    String getSessionId();
}
