/*
 * Creates threads that set their own Android thread priority as they start and then run the given
 * task.
 */
package nl.galtatia.nfcjmrtd.concurrent;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {
    private final int priority;

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(@NonNull Runnable task) {
        // The priority is set inside the new thread because Process.setThreadPriority(int) applies
        // to the calling thread. If it fails, the error is only logged and the task still runs.
        Runnable priorityTask = () -> {
            try {
                android.os.Process.setThreadPriority(priority);
            } catch (Throwable t) {
                Log.e("ReadThreadFactory", t.getMessage());
            }

            task.run();
        };
        return new Thread(priorityTask);
    }
}
