package nl.galtatia.iddoc.connector.http;

/**
 * Polling ended without the server giving a result.
 */
public class NoResultException extends Exception {
    /**
     * A checked Exception, not an IOException, so catching IOException misses it.
     */
    public NoResultException(String message) {
        super(message);
    }
}
