package nl.galtatia.mrtd;

import java.util.logging.Level;

/**
 * Receives exceptions that the reader or verifier recovered from.
 */
public interface ExceptionLogger {
    /**
     * MRTDVerifier passes WARNING here after also writing to its own logger.
     */
    void log(Level level, Throwable throwable);
}
