package nl.galtatia.mrtd;

import java.util.logging.Level;

/**
 * Default {@link ExceptionLogger} that drops every exception.
 */
public class ExceptionLoggerAdapter implements ExceptionLogger {
    /**
     * Drops the exception; MRTDVerifier still writes it to its own logger.
     */
    @Override
    public void log(Level level, Throwable throwable) {
    }
}
