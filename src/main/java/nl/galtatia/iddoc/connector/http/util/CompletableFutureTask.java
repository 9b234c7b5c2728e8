package nl.galtatia.iddoc.connector.http.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * A {@link FutureTask} that implements the {@link Completable} interface.
 *
 */

public class CompletableFutureTask<T> extends FutureTask<T> implements Completable<T> {
    /**
     * All handler state is guarded by this shared lock, so done() and andThen() never interleave
     * across any instance of this class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SuccessHandler<T> successHandler = null;
    private ErrorHandler errorHandler = null;
    private boolean callbackOnMainThread = true;

    /**
     * Create a new {@code CompletableFutureTask}.
     *
     * @param callable      the callable to execute
     * @see FutureTask#FutureTask(Callable)
     */
    public CompletableFutureTask(Callable<T> callable) {
        super(callable);
    }

    /**
     * Create a new {@code CompletableFutureTask}.
     *
     * @param runnable      the runnable to execute
     * @param result        the result
     * @see FutureTask#FutureTask(Runnable, Object)
     */
    public CompletableFutureTask(Runnable runnable, T result) {
        super(runnable, result);
    }

    @Override
    public void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler) {
        andThen(successHandler, errorHandler, true);
    }

    @Override
    public void cancel() {
        // Interrupts the running task; a cancelled task never calls either handler.
        this.cancel(true);
    }

    @Override
    protected void done() {
        // done() can run twice, once from FutureTask on completion and once from andThen() when
        // the task had already finished; clearing the handlers at the end makes the second run
        // deliver nothing.
        synchronized (mainHandler) {
            if (!isCancelled()) {
                try {
                    // get() runs even without a success handler, so a failure still reaches the
                    // error handler.
                    final T result = get();
                    if (successHandler != null) {
                        // The local copy is captured by the posted lambda, so the callback still
                        // fires after the field is cleared below.
                        final SuccessHandler<T> successHandler = this.successHandler;
                        if (callbackOnMainThread) {
                            // The result is fetched before posting, so the main thread never
                            // blocks on get().
                            mainHandler.post(() -> successHandler.onSuccess(result));
                        } else {
                            successHandler.onSuccess(result);
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (ExecutionException e) {
                    if (errorHandler != null) {
                        final ErrorHandler errorHandler = this.errorHandler;
                        if (callbackOnMainThread) {
                            mainHandler.post(() -> errorHandler.onError(e.getCause()));
                        } else {
                            // The handler receives the exception thrown by the callable, not the
                            // ExecutionException wrapper.
                            errorHandler.onError(e.getCause());
                        }
                    }
                }
            }

            // Handlers are cleared after every run, including on cancellation, so each andThen()
            // registration is delivered at most once.
            successHandler = null;
            errorHandler = null;
        }
    }

    /**
     * Replaces any previously registered handlers. With callOnMainThread false, callbacks run on
     * the thread that completes the task, or on the caller's thread if the task is already done.
     */
    public void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler, boolean callOnMainThread) {
        synchronized (mainHandler) {
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            callbackOnMainThread = callOnMainThread;
            // The task may already have completed before the handlers were set
            if (this.isDone()) {
                done();
            }
        }
    }
}
