package nl.galtatia.iddoc.connector.api;

import nl.galtatia.logging.data.LogMessage;

/**
 * Implementations deliver LogMessage instances to the back-end; the interface has no return value,
 * so failures are not reported to the caller.
 */
public interface AnalyticsSender {
    /**
     * Send the analytics data to the back-end
     *
     * @param message Analytics data to send to the back-end
     */
    void sendAnalytics(LogMessage message);
}
