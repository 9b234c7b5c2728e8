/*
 * Holds one lazily created, process-wide pair of executors for read work: a fixed-size
 * background-priority thread pool and a main-thread executor.
 */
package nl.galtatia.nfcjmrtd.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReadExecutors {
    private static volatile ReadExecutors INSTANCE;
    public final static int processorCount = Runtime.getRuntime().availableProcessors();

    private final ThreadPoolExecutor threadPool;
    private final Executor mainExecutor;

    private ReadExecutors(int keepAliveTime) {
        ThreadFactory threadFactory = new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        int desiredPoolSize = processorCount * 2;
        // Core and maximum size are equal, e.g. 8 threads with 4 processors. With the unbounded
        // queue, extra tasks wait instead of adding threads. The millisecond keep-alive only
        // matters if core threads are allowed to time out.
        threadPool = new ThreadPoolExecutor(desiredPoolSize, desiredPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
        mainExecutor = new MainThreadExecutor();
    }

    /**
     * Double-checked locking on the volatile field builds the instance once. keepAliveTime is used
     * only by the first call, and later calls get the same instance whatever value they pass.
     */
    public static ReadExecutors getInstance(int keepAliveTime) {
        if (INSTANCE == null) {
            synchronized (ReadExecutors.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ReadExecutors(keepAliveTime);
                }
            }
        }
        return INSTANCE;
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }
}
