/*
 * One shared executor, built once at class initialisation. Its threads are daemons named
 * blocked-pool-1, blocked-pool-2 and so on, so they do not keep the JVM alive.
 */
package com.jalnedex.edgehvac.core.server.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bounded pool: when all threads are busy and the queue is full, submit blocks until there is
 * room.
 */
public class BlockedThreadPool {

    private static final ExecutorService POOL = create();

    public static ExecutorService getBlockedThreadPool() {
        return POOL;
    }

    private static ExecutorService create() {
        // At least four threads, or one per processor when there are more. Core and maximum size
        // are equal, so the pool never grows past n.
        int n = Math.max(4, Runtime.getRuntime().availableProcessors());
        AtomicInteger seq = new AtomicInteger();
        return new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), r -> {
            Thread t = new Thread(r, "blocked-pool-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }, (r, executor) -> {
            if (executor.isShutdown()) {
                throw new RejectedExecutionException("pool shut down");
            }
            try {
                executor.getQueue().put(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException(e);
            }
        });
    }
}
