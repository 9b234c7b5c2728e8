package nl.galtatia.mrtd.util;

/**
 * The result of an asynchronous operation, delivered to the handlers given to {@link #andThen}.
 */
public interface Completable<T> extends Cancellable {
    /**
     * The result goes to successHandler, a failure to errorHandler.
     */
    void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler);
}
