package com.prideza.sdk2.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool manager
 */
public class ThreadPool {

    /**
     * Declared volatile so the double-checked creation in getPool publishes a fully built
     * executor.
     */
    private static volatile ExecutorService pool;
    private static Handler handler;

    /**
     * Schedule the task to be executed on the main thread to update the UI component
     *
     * @param task A task
     */
    public static void onMainScheduler(Runnable task) {
        // On the main thread the task runs inline and finishes before this returns. From any other
        // thread it is posted to the main looper.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            getHandler().post(task);
        } else {
            task.run();
        }
    }

    /**
     * thread scheduled,return result
     * @param t Task
     * @param <T> task return type
     * @return Result
     */
    @SuppressWarnings("unused")
    public static <T> Future<T> submit(Callable<T> t) {
        // A null task returns null rather than throwing.
        if (t == null) return null;

        return getPool().submit(t);
    }

    public static Future<?> submit(Runnable r) {
        if (r == null) return null;

        return getPool().submit(r);
    }

    private static Handler getHandler() {
        if (handler == null) {
            synchronized (ThreadPool.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }

    private static ExecutorService getPool() {
        //There are two judgments. If the first judgment is not empty, there is no need to enter the synchronization lock and return directly
        //  Objects that have not yet been created, wait for the first entry to lock synchronized(ThreadPool.class)
        //  After entering the lock, if it is still empty, create it again
        if (pool == null) {
            synchronized (ThreadPool.class) {
                if (pool == null) {
                    ThreadFactory factory = new ThreadFactory() {
                        private final AtomicInteger threadNumber = new AtomicInteger(1);
                        private final ThreadGroup group = new ThreadGroup("PrinterSdk");
                        private static final String NAME_PREFIX = "pool-";

                        @Override
                        public Thread newThread(Runnable r) {
                            // Names threads pool-1, pool-2, and so on, in the "PrinterSdk" group.
                            // A stack size of 0 means the platform default. Daemon status and
                            // priority are reset regardless of the creating thread.
                            Thread t = new Thread(group, r, NAME_PREFIX + threadNumber.getAndIncrement(), 0);
                            if (t.isDaemon()) {
                                t.setDaemon(false);
                            }

                            if (t.getPriority() != Thread.NORM_PRIORITY) {
                                t.setPriority(Thread.NORM_PRIORITY);
                            }
                            return t;
                        }
                    };

                    // With no core threads and a SynchronousQueue, each task goes to an idle
                    // thread or starts a new one. Nothing is queued and there is no thread limit.
                    // Threads idle for 60 seconds exit, so the pool shrinks to zero.
                    pool = new ThreadPoolExecutor(0,
                            Integer.MAX_VALUE,
                            60L,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<>(),
                            factory);
                }
            }
        }
        return pool;
    }
}
