/*
 * Receives the failure of a Completable as a Throwable, via onError.
 */
package nl.galtatia.mrtd.util;

public interface ErrorHandler {
    void onError(Throwable throwable);
}
