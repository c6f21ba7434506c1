/*
 * Shared thread-pool executors for background work, one for downloads and one for general tasks.
 * Both use the same counting thread factory, so all their threads share one "AsyncTask #n"
 * numbering. Each pool starts up to 50 threads, then queues up to 128 tasks, and only then grows
 * toward 500 threads. As interface fields, all of these are static constants created once, when
 * the interface is first used.
 */
package com.brimeno.android.conf;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public interface AsyncTaskPools{
    int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Under ThreadPoolExecutor rules, extra threads above 50 are only created once the 128-slot
     * queue is full, and a task arriving when 500 threads are busy and the queue is full is
     * rejected.
     */
    int CORE_POOL_SIZE = 50;
    int MAXIMUM_POOL_SIZE = 500;
    int KEEP_ALIVE = 1;

    /**
     * Bounded, unlike an unbounded queue that would keep the pool from ever growing past its core
     * size.
     */
    BlockingQueue<Runnable> sPoolDownloadQueue =
            new LinkedBlockingQueue<Runnable>(128);

    BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * An {@link java.util.concurrent.ThreadFactory} implementation that names
     * threads with an increasing counter.
     */
    ThreadFactory sThreadFactory = new ThreadFactory() {
        // Starts at 1 and is atomic because threads for both pools may be created at the same
        // time.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute tasks in parallel.
     */
    Executor sDownloadExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolDownloadQueue, sThreadFactory);

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute tasks in parallel.
     */
    Executor sThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
}
