package com.pelmelin.core.events;

/**
 * Receives the analytics events of the screens; set on the Configuration by the host app.
 */
public interface ReadIDTracker {
    /**
     * toString of the event gives its name followed by its attributes.
     */
    void trackEvent(ReadIDEvent event);
}
