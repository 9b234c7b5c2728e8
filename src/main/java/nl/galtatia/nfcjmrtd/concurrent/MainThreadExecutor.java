/*
 * Runs each submitted task asynchronously on the Android main thread by posting it to a Handler
 * bound to the main looper.
 */
package nl.galtatia.nfcjmrtd.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
