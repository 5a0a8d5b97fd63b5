package com.brameto.common.socket.framework.base.manager.task;

import com.brameto.common.socket.common.thread.CounterThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * A worker pool named after getName(). When the queue is full the submitting thread runs the task
 * itself. The pool is shut down when the bean is destroyed (repeated calls are harmless).
 */
public abstract class ServiceTask implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ServiceTask.class);

    /**
     * Up to 10000 tasks wait. Beyond that, with all max threads busy, the submitting thread runs
     * the task.
     */
    private static final int QUEUE_CAPACITY = 10000;
    private static final long KEEP_ALIVE_SECONDS = 60;
    private static final long SHUTDOWN_WAIT_SECONDS = 3;

    /**
     * Volatile so threads calling execute see the pool created by initTask.
     */
    private volatile ThreadPoolExecutor executor;

    /**
     * Creates the pool; call once. corePoolSize is at least 1 and maxPoolSize at least corePoolSize.
     */
    protected void initTask(int corePoolSize, int maxPoolSize) {
        // Example: (0, 0) gives core 1 and max 1; (4, 2) gives core 4 and max 4.
        int core = Math.max(1, corePoolSize);
        int max = Math.max(core, maxPoolSize);
        // Threads beyond core start only once the queue is full, so up to 10000 tasks queue before
        // any extra thread is added.
        this.executor = new ThreadPoolExecutor(core, max, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(QUEUE_CAPACITY), new CounterThreadFactory(getName()),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Runs the task on the pool; an exception it throws is logged. Dropped (and logged) when the
     * pool is not initialised or already shut down.
     */
    public void execute(Runnable task) {
        ThreadPoolExecutor pool = this.executor;
        // If shutdown begins between this check and execute, CallerRunsPolicy discards the task
        // without this log line.
        if (pool == null || pool.isShutdown()) {
            log.warn("[{}] Task dropped: pool is not running", getName());
            return;
        }
        pool.execute(() -> {
            // The catch keeps a failing task from ending its worker thread, or from reaching the
            // Netty I/O thread when the caller runs it.
            try {
                task.run();
            } catch (Throwable t) {
                log.error("[{}] Task failed", getName(), t);
            }
        });
    }

    protected abstract String getName();

    @Override
    public void destroy() {
        ThreadPoolExecutor pool = this.executor;
        if (pool == null || pool.isShutdown()) {
            return;
        }
        pool.shutdown();
        try {
            // Waits up to 3 seconds for running and queued tasks. After that, shutdownNow
            // interrupts workers and drops queued tasks.
            if (!pool.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            // Restores the interrupt flag cleared by the caught exception.
            Thread.currentThread().interrupt();
        }
    }
}
