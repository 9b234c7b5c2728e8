/*
 * Callback with three notifications about a session factory: error with cause, ready, unavailable.
 */
package nl.galtatia.iddoc.connector;

@Deprecated
public interface SessionFactoryStatusListener {
    void factoryError(Throwable throwable);

    void factoryReady();

    void factoryUnavailable();
}
