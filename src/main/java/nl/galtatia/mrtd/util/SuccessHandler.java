/*
 * Receives the typed result of a Completable when it succeeds.
 */
package nl.galtatia.mrtd.util;

public interface SuccessHandler<T> {
    void onSuccess(T result);
}
