package com.xk72.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/** Work done off the caller's thread; finish() waits briefly for it at shutdown. */
public final class BackgroundTasks {
    private static final Logger LOG = Logger.getLogger(BackgroundTasks.class.getName());
    private static ExecutorService executor;

    private BackgroundTasks() {
    }

    public static synchronized void start() {
        if (executor == null) {
            // Threads are made on demand and reused; being daemons, they never keep the JVM
            // running.
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "Background Task");
                t.setDaemon(true);
                return t;
            });
        }
    }

    public static synchronized void run(Runnable task) {
        // Recreates the pool if finish() ran earlier, so tasks after shutdown still run.
        start();
        executor.execute(task);
    }

    public static void finish() {
        ExecutorService e;
        // The pool is taken and cleared under the lock but awaited outside it, so run() is not
        // blocked during the wait.
        synchronized (BackgroundTasks.class) {
            e = executor;
            executor = null;
        }
        if (e != null) {
            e.shutdown();
            try {
                // Waits at most 5 seconds; unfinished tasks are only logged.
                if (!e.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOG.warning("后台任务未能及时完成");
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }
}
