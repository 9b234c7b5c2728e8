package nl.galtatia.mrtd.util;

/**
 * A running operation that can be stopped.
 */
public interface Cancellable {
    /**
     * Stops the operation; takes no argument and returns nothing.
     */
    void cancel();
}
